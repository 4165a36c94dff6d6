// Stand-in for Brigadier's CommandDispatcher and Command: runs literal and argument trees such as
// `fieldmoves use 2`; an unknown word, a missing part or an out-of-range number is a syntax error.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandDispatcher<S> {
    private val roots = mutableListOf<CommandNode<S>>()

    fun register(command: LiteralArgumentBuilder<S>): LiteralCommandNode<S> {
        val node = command.build()
        roots.add(node)
        return node
    }

    /** Walks the tree one word at a time and runs the command of the node it ends on. */
    fun execute(input: String, source: S): Int {
        val arguments = HashMap<String, Any?>()
        var children: List<CommandNode<S>> = roots
        var node: CommandNode<S>? = null
        for (word in input.trim().split(Regex(" +"))) {
            node = children.firstOrNull { it.matches(word, arguments) }
                ?: throw CommandSyntaxException("Unknown or incomplete command at '$word': $input")
            children = node.children
        }
        val command = node?.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, arguments))
    }
}
