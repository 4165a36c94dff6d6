package com.example.cobblemonfield

import com.example.cobblemonfield.voice.AudioUtils
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.sin
import net.minecraft.class_1297
import net.minecraft.class_1309
import standin.StandInServer

/**
 * Starts the stand-in server on a fresh config folder holding [settings] (no file at all for
 * null), with ticks that take no real time. What the world prints is kept in [log].
 */
class TestHost(settings: Map<String, Any>? = emptyMap()) {
    val configDir: Path = Files.createTempDirectory("cobblemonfield")
    val configFile = configDir.resolve("cobblemonfield.json").toFile()
    val log = mutableListOf<String>()
    val server: StandInServer

    init {
        settings?.let { configFile.writeText(Gson().toJson(it)) }
        server = StandInServer(configDir, tickMillis = 0) { synchronized(log) { log.add(it) } }
        server.start()
    }

    val steve get() = server.steve
    fun run(vararg lines: String) = lines.map { server.run(it) }.last()
    fun health(entity: class_1297?) = (entity as class_1309).health
    fun logged(text: String) = synchronized(log) { log.any { text in it } }

    /** Ticks the server until [done], for work that other threads hand to it. */
    fun tickUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            server.tick()
        }
    }
}

/** Steve rides a level 50 Charizard that knows the given moves (name:type:category:power:pp). */
fun TestHost.rideCharizard(vararg moves: String) = run("pokemon charizard 50 ${moves.joinToString(" ")}")!!.also {
    run("ride ${it.method_5628()}", "wait 1")
}

const val FLAMETHROWER = "flamethrower:fire:special:90:15"
const val TACKLE = "tackle:normal:physical:40:35"

/** A 440 Hz tone as a 16-bit mono 48 kHz WAV: audio with sound in it. */
fun toneWav(seconds: Double) = AudioUtils.pcmToWav(
    ShortArray((seconds * 48000).toInt()) { (8000 * sin(it * 2 * Math.PI * 440 / 48000)).toInt().toShort() }, 48000, 1, 16
)

/** What the mod logs (SLF4J's simple logger writes to System.err) while [block] runs. */
fun capturedLog(block: () -> Unit): String {
    val err = System.err
    val captured = ByteArrayOutputStream()
    System.setErr(PrintStream(captured, true))
    try {
        block()
    } finally {
        System.setErr(err)
    }
    return captured.toString()
}
