// Stand-in for Brigadier's ArgumentType and IntegerArgumentType: a whole number within bounds.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

interface ArgumentType<T> {
    fun parse(word: String): T
}

class IntegerArgumentType private constructor(private val minimum: Int, private val maximum: Int) : ArgumentType<Int> {
    override fun parse(word: String): Int {
        val value = word.toIntOrNull() ?: throw CommandSyntaxException("Invalid integer '$word'")
        if (value < minimum) throw CommandSyntaxException("Integer must not be less than $minimum, found $value")
        if (value > maximum) throw CommandSyntaxException("Integer must not be more than $maximum, found $value")
        return value
    }

    companion object {
        @JvmStatic
        fun integer(min: Int, max: Int) = IntegerArgumentType(min, max)

        @JvmStatic
        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name, Int::class.java)
    }
}
