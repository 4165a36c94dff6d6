// Stand-in for Fabric Loader's FabricLoader: which mods are loaded and where configs live. The
// stand-in server sets the instance before it starts the mods.
package net.fabricmc.loader.api

import java.nio.file.Path

interface FabricLoader {
    fun isModLoaded(id: String): Boolean

    val configDir: Path

    class Simple(private val mods: Set<String>, override val configDir: Path) : FabricLoader {
        override fun isModLoaded(id: String) = id in mods
    }

    companion object {
        var current: FabricLoader = Simple(emptySet(), Path.of("config"))

        @JvmStatic
        fun getInstance() = current
    }
}
