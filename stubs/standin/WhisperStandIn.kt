// Stand-in for OpenAI's audio transcription endpoint (POST /v1/audio/transcriptions), for local
// runs and tests. It cannot recognise speech: it checks the key and that the uploaded file is a
// 16-bit mono PCM WAV, answers a silent or empty clip with an empty text, and otherwise answers
// with the next line of a transcript file (what the speaker said).
package standin

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Whisper-like HTTP server on 127.0.0.1. Port 0 picks a free port, see [port].
 *
 * @param log receives one line per request
 */
class WhisperStandIn(port: Int, transcript: File, private val log: (String) -> Unit = {}) {
    private val answers = TranscriptAnswers(transcript)
    private val requestedPort = port
    private var server: HttpServer? = null

    /** The port listened on (the real one when constructed with port 0). */
    val port: Int get() = server?.address?.port ?: requestedPort

    /** Starts listening; returns once bound, throws if binding fails. */
    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        s.createContext("/v1/audio/transcriptions") { exchange -> exchange.use { handle(it) } }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, error("use POST"))
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: ""
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return reply(exchange, 401, error("missing API key"))
        }
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        if (!contentType.startsWith("multipart/form-data") || boundary == null) {
            return reply(exchange, 400, error("expected multipart/form-data"))
        }
        val file = filePart(exchange.requestBody.readBytes(), boundary)
            ?: return reply(exchange, 400, error("no file part"))
        val pcm = wavPcm(file) ?: return reply(exchange, 400, error("file is not a 16-bit mono PCM WAV"))
        val text = answers.answer(pcm)
        reply(exchange, 200, JsonObject().apply { addProperty("text", text) })
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        log("whisper stand-in: $status ${body}")
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(message: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("message", message) })
    }

    /** Returns the content of the part named "file", or null. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray? {
        // A leading CRLF makes every delimiter, the first one too, read "\r\n--boundary".
        val data = "\r\n".toByteArray() + body
        val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        var start = indexOf(data, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size + 2  // skip the CRLF (or "--" at the end)
            val end = indexOf(data, delimiter, partStart)
            if (end < 0) return null
            val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), partStart)
            if (headerEnd in 0 until end) {
                val headers = String(data, partStart, headerEnd - partStart, Charsets.ISO_8859_1)
                if (Regex("(?i)content-disposition:.*\\bname=\"file\"").containsMatchIn(headers)) {
                    return data.copyOfRange(headerEnd + 4, end)
                }
            }
            start = end
        }
        return null
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

/**
 * Returns the samples of a PCM (format 1), mono, 16-bit WAV, at sampleRate if one is given, or null
 * for anything else.
 */
internal fun wavPcm(wav: ByteArray, sampleRate: Int? = null): ByteArray? {
    if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" ||
        String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
    val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var formatOk = false
    var pos = 12
    while (pos + 8 <= wav.size) {
        val id = String(wav, pos, 4, Charsets.US_ASCII)
        val size = buf.getInt(pos + 4)
        if (size < 0 || pos + 8L + size > wav.size) return null
        if (id == "fmt " && size >= 16) {
            // Audio format, channels, sample rate and bits per sample sit at offsets 0, 2, 4 and 14 of fmt.
            formatOk = buf.getShort(pos + 8).toInt() == 1 && buf.getShort(pos + 10).toInt() == 1 &&
                buf.getShort(pos + 22).toInt() == 16 && (sampleRate == null || buf.getInt(pos + 12) == sampleRate)
        }
        if (id == "data") return if (formatOk) wav.copyOfRange(pos + 8, pos + 8 + size) else null
        // Chunks are padded to an even length.
        pos += 8 + size + (size and 1)
    }
    return null
}

/** Usage: `<transcript-file> [port]` (port defaults to 8089). Runs until killed. */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: WhisperStandIn <transcript-file> [port]")
        return
    }
    val standIn = WhisperStandIn(args.getOrNull(1)?.toInt() ?: 8089, File(args[0]), ::println)
    standIn.start()
    println("whisper stand-in: listening on http://127.0.0.1:${standIn.port}/v1/audio/transcriptions")
}
