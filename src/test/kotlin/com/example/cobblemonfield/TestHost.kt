package com.example.cobblemonfield

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.class_1297
import net.minecraft.class_1309
import standin.StandInServer

/**
 * Starts the stand-in server on a fresh config folder holding [settings], with ticks that take no
 * real time. What the world prints is kept in [log].
 */
class TestHost(settings: Map<String, Any> = emptyMap()) {
    val configDir: Path = Files.createTempDirectory("cobblemonfield")
    val log = mutableListOf<String>()
    val server: StandInServer

    init {
        if (settings.isNotEmpty()) configDir.resolve("cobblemonfield.json").toFile().writeText(Gson().toJson(settings))
        server = StandInServer(configDir, tickMillis = 0) { synchronized(log) { log.add(it) } }
        server.start()
    }

    val steve get() = server.steve
    fun run(vararg lines: String) = lines.map { server.run(it) }.last()
    fun health(entity: class_1297?) = (entity as class_1309).health
    fun logged(text: String) = synchronized(log) { log.any { text in it } }
}

/** Steve rides a level 50 Charizard that knows the given moves (name:type:category:power:pp). */
fun TestHost.rideCharizard(vararg moves: String) = run("pokemon charizard 50 ${moves.joinToString(" ")}")!!.also {
    run("ride ${it.method_5628()}", "wait 1")
}

const val FLAMETHROWER = "flamethrower:fire:special:90:15"
const val TACKLE = "tackle:normal:physical:40:35"
