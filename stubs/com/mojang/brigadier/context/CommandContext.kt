// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one run.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <V> getArgument(name: String, type: Class<V>): V =
        arguments[name] as V ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
}
