package com.example.cobblemonfield.voice

import com.example.cobblemonfield.CobblemonFieldMod
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Speech recognizer backed by OpenAI's audio transcription endpoint (model whisper-1).
 *
 * The endpoint can be changed with the JVM system property `cobblemonfield.whisperUrl`.
 *
 * @param apiKey OpenAI API key, sent as a Bearer token
 */
class WhisperRecognizer(private val apiKey: String) : SpeechRecognizer {
    private val endpoint: URI = URI.create(
        System.getProperty("cobblemonfield.whisperUrl", "https://api.openai.com/v1/audio/transcriptions")
    )

    // Daemon threads so the client never keeps the JVM alive; shut down in close().
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "whisper-client").apply { isDaemon = true }
    }

    private val client: HttpClient = HttpClient.newBuilder()
        .executor(executor)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    override fun isAvailable(): Boolean = apiKey.isNotBlank()

    /**
     * Uploads the WAV clip and returns the transcribed text, or null.
     */
    override fun recognize(audioData: ByteArray): String? {
        val boundary = "----cobblemonfield" + UUID.randomUUID().toString().replace("-", "")
        val request = HttpRequest.newBuilder(endpoint)
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(multipartBody(boundary, audioData)))
            .build()
        return try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                CobblemonFieldMod.LOGGER.warn("Whisper API returned status ${response.statusCode()}: ${response.body()}")
                return null
            }
            val json = JsonParser.parseString(response.body()).asJsonObject
            json.get("text")?.asString?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            CobblemonFieldMod.LOGGER.warn("Whisper recognition failed: ${e.message}")
            null
        }
    }

    override fun close() {
        executor.shutdownNow()
    }

    /**
     * Builds a multipart/form-data body with the parts "file" (the WAV) and "model".
     */
    private fun multipartBody(boundary: String, wav: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray(Charsets.UTF_8))
        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n")
        write("Content-Type: audio/wav\r\n\r\n")
        out.write(wav)
        write("\r\n--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"model\"\r\n\r\n")
        write("whisper-1\r\n")
        write("--$boundary--\r\n")
        return out.toByteArray()
    }
}
