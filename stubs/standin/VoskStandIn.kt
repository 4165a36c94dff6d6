// Stand-in for a Vosk speech recognition server (its WebSocket protocol), for local runs and
// tests. It cannot recognise speech: it checks that it was sent 16-bit mono audio, answers a
// silent or empty clip with an empty text, and otherwise answers with the next line of a
// transcript file (what the speaker said).
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Answers shared by the stand-ins: empty text for a silent clip, else the next transcript line.
 */
internal class TranscriptAnswers(transcript: File) {
    private val lines = transcript.readLines().map { it.trim() }.filter { it.isNotEmpty() }
    private var next = 0

    /** Returns the answer for 16-bit little-endian PCM samples. */
    @Synchronized
    fun answer(pcm: ByteArray): String {
        if (!hasSound(pcm) || lines.isEmpty()) return ""
        val line = lines[next]
        // Start over after the last line.
        next = (next + 1) % lines.size
        return line
    }

    companion object {
        /** Peak level counted as sound: 500 of 32767, about -36 dBFS, above noise and dither. */
        const val SOUND_THRESHOLD = 500

        fun hasSound(pcm: ByteArray): Boolean {
            var i = 0
            while (i + 1 < pcm.size) {
                // Little-endian: low byte unsigned, high byte carries the sign.
                val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
                if (Math.abs(sample) > SOUND_THRESHOLD) return true
                i += 2
            }
            return false
        }
    }
}

/**
 * Vosk-like WebSocket server on 127.0.0.1. Port 0 picks a free port, see [port].
 *
 * @param log receives one line per finished clip
 */
class VoskStandIn(port: Int, transcript: File, private val log: (String) -> Unit = {}) {
    private val answers = TranscriptAnswers(transcript)
    private val started = CompletableFuture<Unit>()

    /** Audio received on one connection. */
    private class Clip {
        var configured = false
        val pcm = ByteArrayOutputStream()
    }

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onStart() {
            started.complete(Unit)
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.setAttachment(Clip())
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

        override fun onMessage(conn: WebSocket, message: String) {
            val clip = conn.getAttachment<Clip>()
            val json = try {
                JsonParser.parseString(message).asJsonObject
            } catch (e: Exception) {
                return fail(conn, "not a JSON object")
            }
            when {
                json.has("config") -> {
                    val rate = json.getAsJsonObject("config")?.get("sample_rate")?.asInt ?: 0
                    if (rate <= 0) return fail(conn, "config without a sample_rate")
                    clip.configured = true
                }
                json.has("eof") -> {
                    val pcm = clip.pcm.toByteArray()
                    // 16-bit samples come in byte pairs.
                    if (pcm.size % 2 != 0) return fail(conn, "odd byte count, not 16-bit audio")
                    val text = answers.answer(pcm)
                    log("vosk stand-in: heard ${pcm.size} bytes -> \"$text\"")
                    conn.send(JsonObject().apply { addProperty("text", text) }.toString())
                    conn.close()
                }
                else -> fail(conn, "unknown message")
            }
        }

        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            val clip = conn.getAttachment<Clip>()
            if (!clip.configured) return fail(conn, "audio before config")
            val bytes = ByteArray(message.remaining())
            message.get(bytes)
            clip.pcm.write(bytes)
            conn.send("{\"partial\" : \"\"}")
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            // A null connection means the server itself failed, e.g. it could not bind.
            if (conn == null) started.completeExceptionally(ex)
        }

        private fun fail(conn: WebSocket, error: String) {
            conn.send(JsonObject().apply { addProperty("error", error) }.toString())
            conn.close()
        }
    }

    /** The port listened on (the real one when constructed with port 0). */
    val port: Int get() = server.port

    /** Starts listening; returns once bound, throws if binding fails. */
    fun start() {
        server.isReuseAddr = true
        server.start()
        started.get(10, TimeUnit.SECONDS)
    }

    fun stop() {
        server.stop(1000)
    }
}

/** Usage: `<transcript-file> [port]` (port defaults to 2700). Runs until killed. */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: VoskStandIn <transcript-file> [port]")
        return
    }
    val standIn = VoskStandIn(args.getOrNull(1)?.toInt() ?: 2700, File(args[0]), ::println)
    standIn.start()
    println("vosk stand-in: listening on ws://127.0.0.1:${standIn.port}")
}
