// Stand-in for Minecraft 1.21.1's command classes (intermediary names): ServerCommandSource
// (class_2168) and CommandRegistryAccess (class_7157); CommandManager (class_2170) is in
// class_2170.java.
package net.minecraft

import com.mojang.brigadier.exceptions.CommandSyntaxException

/** ServerCommandSource: who runs a command. */
class class_2168(private val player: class_3222?) {
    fun method_9207() = player ?: throw CommandSyntaxException("A player is required to run this command here")
}

/** CommandRegistryAccess. */
interface class_7157
