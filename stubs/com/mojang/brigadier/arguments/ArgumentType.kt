// Stand-in for Brigadier's ArgumentType: how a command word is parsed.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.exceptions.CommandSyntaxException

interface ArgumentType<T> {
    @Throws(CommandSyntaxException::class)
    fun parse(word: String): T
}
