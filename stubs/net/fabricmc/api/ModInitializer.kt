// Stand-in for Fabric Loader's ModInitializer: a mod's `main` entrypoint.
package net.fabricmc.api

fun interface ModInitializer {
    fun onInitialize()
}
