// Stand-in for Fabric API's server lifecycle and tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.event.EventFactory
import net.minecraft.server.MinecraftServer

/**
 * Fabric also has SERVER_STARTING and SERVER_STOPPED, which are not here.
 */
object ServerLifecycleEvents {
    fun interface ServerStarted {
        fun onServerStarted(server: MinecraftServer)
    }

    fun interface ServerStopping {
        fun onServerStopping(server: MinecraftServer)
    }

    @JvmField
    val SERVER_STARTED: Event<ServerStarted> = EventFactory.createArrayBacked(ServerStarted::class.java) { listeners ->
        ServerStarted { server -> listeners.forEach { it.onServerStarted(server) } }
    }

    @JvmField
    val SERVER_STOPPING: Event<ServerStopping> = EventFactory.createArrayBacked(ServerStopping::class.java) { listeners ->
        ServerStopping { server -> listeners.forEach { it.onServerStopping(server) } }
    }
}

/**
 * Fabric also has START_SERVER_TICK and per-world tick events.
 */
object ServerTickEvents {
    fun interface EndTick {
        fun onEndTick(server: MinecraftServer)
    }

    @JvmField
    val END_SERVER_TICK: Event<EndTick> = EventFactory.createArrayBacked(EndTick::class.java) { listeners ->
        EndTick { server -> listeners.forEach { it.onEndTick(server) } }
    }
}
