package com.example.cobblemonfield.voice

import com.example.cobblemonfield.CobblemonFieldMod
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Speech recognizer backed by a Vosk server, spoken to over its WebSocket protocol.
 *
 * @param serverUrl Server address, e.g. http://localhost:2700 (http/https are turned into ws/wss)
 */
class VoskRecognizer(serverUrl: String) : SpeechRecognizer {
    private val uri: URI = URI.create(
        serverUrl.trim()
            .replaceFirst(Regex("^http://"), "ws://")
            .replaceFirst(Regex("^https://"), "wss://")
    )

    // Daemon threads so a pending request never keeps the JVM alive; shut down in close().
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "vosk-client").apply { isDaemon = true }
    }

    private val client: HttpClient = HttpClient.newBuilder()
        .executor(executor)
        .connectTimeout(Duration.ofSeconds(2))
        .build()

    /**
     * True when the server accepts a WebSocket connection within about 2 seconds.
     */
    override fun isAvailable(): Boolean {
        return try {
            val ws = client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(2))
                .buildAsync(uri, object : WebSocket.Listener {})
                .get(3, TimeUnit.SECONDS)
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "probe")
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sends the PCM samples of a WAV clip to the server and returns the final text, or null.
     */
    override fun recognize(audioData: ByteArray): String? {
        val pcm = pcmData(audioData) ?: run {
            CobblemonFieldMod.LOGGER.warn("Vosk: audio is not a WAV with a data chunk")
            return null
        }
        val listener = ResultListener()
        return try {
            val ws = client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(2))
                .buildAsync(uri, listener)
                .get(5, TimeUnit.SECONDS)
            // The JDK WebSocket allows one outstanding send, so each one is awaited.
            ws.sendText("{\"config\": {\"sample_rate\": 48000}}", true).get(5, TimeUnit.SECONDS)
            var offset = 0
            while (offset < pcm.size) {
                val end = minOf(offset + CHUNK_SIZE, pcm.size)
                ws.sendBinary(ByteBuffer.wrap(pcm, offset, end - offset), true).get(5, TimeUnit.SECONDS)
                offset = end
            }
            ws.sendText("{\"eof\" : 1}", true).get(5, TimeUnit.SECONDS)
            // The server closes after the final result; a timeout just keeps what came so far.
            try {
                listener.closed.get(10, TimeUnit.SECONDS)
            } catch (e: Exception) {
                CobblemonFieldMod.LOGGER.warn("Vosk: no close from server, using last result")
            }
            ws.abort()
            listener.lastText?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            CobblemonFieldMod.LOGGER.warn("Vosk recognition failed: ${e.message}")
            null
        }
    }

    override fun close() {
        executor.shutdownNow()
    }

    /**
     * Collects text messages (which may arrive in parts) and remembers the last "text" value.
     */
    private class ResultListener : WebSocket.Listener {
        val closed = CompletableFuture<Unit>()
        @Volatile var lastText: String? = null
        private val buffer = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            buffer.append(data)
            if (last) {
                val message = buffer.toString()
                buffer.setLength(0)
                try {
                    val json = JsonParser.parseString(message).asJsonObject
                    if (json.has("text")) lastText = json.get("text").asString
                } catch (e: Exception) {
                    CobblemonFieldMod.LOGGER.warn("Vosk: unreadable message: $message")
                }
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            closed.complete(Unit)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            closed.complete(Unit)
        }
    }

    companion object {
        private const val CHUNK_SIZE = 8000

        /**
         * Returns the bytes of the WAV's "data" chunk, walking the RIFF chunks from offset 12.
         */
        fun pcmData(wav: ByteArray): ByteArray? {
            if (wav.size < 12) return null
            val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            while (pos + 8 <= wav.size) {
                val id = String(wav, pos, 4, Charsets.US_ASCII)
                val size = buf.getInt(pos + 4)
                if (size < 0) return null
                if (id == "data") {
                    val end = minOf(wav.size.toLong(), pos + 8L + size).toInt()
                    return wav.copyOfRange(pos + 8, end)
                }
                // Chunks are padded to an even length.
                val next = pos + 8L + size + (size and 1)
                if (next > wav.size) return null
                pos = next.toInt()
            }
            return null
        }
    }
}
