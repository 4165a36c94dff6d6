// Stand-in for Brigadier's command tree nodes: a literal word or a typed argument, with children.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType

abstract class CommandNode<S>(val command: Command<S>?, val children: List<CommandNode<S>>) {
    /** Whether word fits this node; an argument node keeps its parsed value. */
    abstract fun matches(word: String, arguments: MutableMap<String, Any?>): Boolean
}

class LiteralCommandNode<S>(private val literal: String, command: Command<S>?, children: List<CommandNode<S>>) : CommandNode<S>(command, children) {
    override fun matches(word: String, arguments: MutableMap<String, Any?>) = word == literal
}

class ArgumentCommandNode<S, T>(private val name: String, private val type: ArgumentType<T>, command: Command<S>?, children: List<CommandNode<S>>) : CommandNode<S>(command, children) {
    override fun matches(word: String, arguments: MutableMap<String, Any?>): Boolean {
        arguments[name] = type.parse(word)
        return true
    }
}
