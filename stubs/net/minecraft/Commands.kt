// Stand-in for Minecraft 1.21.1's command classes (intermediary names): ServerCommandSource
// (class_2168), CommandManager (class_2170) with its RegistrationEnvironment (class_5364), and
// CommandRegistryAccess (class_7157).
package net.minecraft

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.exceptions.CommandSyntaxException

/** ServerCommandSource: who runs a command. */
class class_2168(private val player: class_3222?) {
    fun method_9207() = player ?: throw CommandSyntaxException("A player is required to run this command here")
}

/** CommandManager: builds command trees. */
class class_2170 {
    enum class class_5364 { DEDICATED }

    companion object {
        @JvmStatic
        fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)

        @JvmStatic
        fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
    }
}

/** CommandRegistryAccess. */
interface class_7157
