// Stand-in for Brigadier's argument builders: then() adds a child, executes() sets the command.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    protected val children = mutableListOf<ArgumentBuilder<S, *>>()
    protected var command: Command<S>? = null

    protected abstract fun getThis(): T

    /**
     * Children are kept as added, so two with the same name both stay and the first match wins,
     * unlike Brigadier, which merges them into one node.
     */
    fun then(argument: ArgumentBuilder<S, *>): T {
        children.add(argument)
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    abstract fun build(): CommandNode<S>
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this
    override fun build() = LiteralCommandNode(literal, command, children.map { it.build() })
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) : ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun getThis() = this
    override fun build() = ArgumentCommandNode(name, type, command, children.map { it.build() })
}
