// Stand-in for Fabric API's ServerPlayConnectionEvents: a player's connection closes.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.event.EventFactory
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

/**
 * Fabric also has INIT and JOIN; only DISCONNECT is here.
 */
object ServerPlayConnectionEvents {
    fun interface Disconnect {
        fun onPlayDisconnect(handler: class_3244, server: MinecraftServer)
    }

    @JvmField
    val DISCONNECT: Event<Disconnect> = EventFactory.createArrayBacked(Disconnect::class.java) { listeners ->
        Disconnect { handler, server -> listeners.forEach { it.onPlayDisconnect(handler, server) } }
    }
}
