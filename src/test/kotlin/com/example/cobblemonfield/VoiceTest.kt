/*
 * Checks voice-driven move use and the two speech recognizers against local test servers that
 * answer with text from a transcript file. Vosk is reached through the voskServerUrl setting, and
 * Whisper through the cobblemonfield.whisperUrl system property. Recognition runs on other
 * threads, so the tests tick the server until the result shows. The last test checks the WAV
 * layout that AudioUtils writes and that VoskRecognizer.pcmData walks.
 */
package com.example.cobblemonfield

import com.example.cobblemonfield.api.FieldMoveEvent
import com.example.cobblemonfield.voice.AudioUtils
import com.example.cobblemonfield.voice.VoiceCommandProcessor
import com.example.cobblemonfield.voice.WhisperRecognizer
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.VoskStandIn
import standin.WhisperStandIn

class VoiceTest {
    private val transcript = Files.createTempFile("transcript", ".txt").toFile()
    /**
     * Counts the clips the Vosk server has received, through the callback passed to it.
     */
    private val heard = AtomicInteger()
    private var vosk: VoskStandIn? = null
    private var host: TestHost? = null

    @AfterEach
    fun stop() {
        // Either may be null when a test did not start it.
        host?.server?.stop()
        vosk?.stop()
    }

    /** Starts a Vosk stand-in on a free loopback port that hears [said], and the mod using it. */
    private fun startWithVosk(said: String, settings: Map<String, Any> = emptyMap()): TestHost {
        transcript.writeText(said)
        // Port 0 lets the system pick a free port, which is read back as vosk.port once started.
        val vosk = VoskStandIn(0, transcript) { heard.incrementAndGet() }.also { it.start() }
        this.vosk = vosk
        // The URL is given as http, and VoskRecognizer rewrites it to ws before connecting.
        return TestHost(settings + ("voskServerUrl" to "http://127.0.0.1:${vosk.port}")).also { host = it }
    }

    @Test
    fun `speech through voice chat and Vosk runs the matched move`() {
        // The Italian phrase must map to Flamethrower.
        val host = startWithVosk("usa lanciafiamme")
        host.rideCharizard(FLAMETHROWER)
        val zombie = host.run("mob zombie 0 0 6")
        val speech = Files.createTempFile("speech", ".wav").toFile().apply { writeBytes(toneWav(2.0)) }

        host.run("mic $speech")

        // A clip shorter than five seconds is sent once the speaker falls silent.
        host.tickUntil { host.health(zombie) < 20f }
    }

    @Test
    fun `Italian names, prefixes and near misses find the move, while far misses find none`() {
        // The transcript holds one line per clip, used in turn, and a cooldown of 0 lets every
        // clip run a move.
        val host = startWithVosk("usa lanciafiamme\nsurff\nsxrfab\nsxrfabc", mapOf("cooldownTicks" to 0))
        host.rideCharizard(FLAMETHROWER, "surf:water:special:90:15")
        val used = mutableListOf<String>()
        // The listener records each matched move and returns false, so every move is vetoed and
        // nothing else changes between clips.
        FieldMoveEvent.PRE.register { used.add(it.move.name); false }
        val steve = host.steve.method_5667()

        // "surff" has one extra letter and "sxrfab" is three edits away (x to u, drop a, drop b),
        // so both still find surf.
        for ((index, expected) in listOf("flamethrower", "surf", "surf").withIndex()) {
            VoiceCommandProcessor.processAudioWav(steve, toneWav(0.5))
            // Waiting on the count of used moves ties each clip to its own result.
            host.tickUntil { used.size == index + 1 }
            assertEquals(expected, used.last())
        }
        // "sxrfabc" is 4 edits away from "surf", one more than the matcher allows.
        val log = capturedLog {
            VoiceCommandProcessor.processAudioWav(steve, toneWav(0.5))
            // The fourth clip is first awaited at the server. The sleep and two ticks then give
            // any match time to show.
            host.tickUntil { heard.get() == 4 }
            Thread.sleep(500)
            host.run("wait 2")
        }
        assertTrue("Voice recognized: \"sxrfabc\"" in log, log)
        assertEquals(3, used.size)
    }

    @Test
    fun `the Whisper recognizer transcribes through the Whisper stand-in`() {
        transcript.writeText("usa lanciafiamme")
        val whisper = WhisperStandIn(0, transcript).also { it.start() }
        // WhisperRecognizer reads the property when it is constructed, so it is set before any
        // instance is made.
        System.setProperty("cobblemonfield.whisperUrl", "http://127.0.0.1:${whisper.port}/v1/audio/transcriptions")
        try {
            assertEquals("usa lanciafiamme", WhisperRecognizer("test-key").recognize(toneWav(1.0)))
            // A second of zero samples is expected to give no text.
            assertNull(WhisperRecognizer("test-key").recognize(AudioUtils.pcmToWav(ShortArray(48000), 48000, 1, 16)))
            assertFalse(WhisperRecognizer(" ").isAvailable())
            // A blank key is reported as unavailable, and recognize is still expected to return
            // null.
            assertNull(WhisperRecognizer(" ").recognize(toneWav(1.0)))
        } finally {
            whisper.stop()
            // The property is cleared so that later recognizers use the default endpoint.
            System.clearProperty("cobblemonfield.whisperUrl")
        }
    }

    @Test
    fun `without a Vosk server or a Whisper key the mod says so and goes on`() {
        // use closes the socket before its port is passed on, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val log = capturedLog {
            // This host only needs to start and log, so it is stopped at once. The Whisper host is
            // kept for the checks below.
            TestHost(mapOf("voskServerUrl" to "http://127.0.0.1:$closedPort")).server.stop()
            host = TestHost(mapOf("speechEngine" to "whisper"))
        }

        assertTrue("Vosk server not available at: http://127.0.0.1:$closedPort" in log, log)
        assertTrue("Whisper API key not configured" in log, log)
        host!!.rideCharizard(FLAMETHROWER)
        host!!.run("/fm")
        // The move list still works with neither engine available.
        assertTrue(host!!.steve.chat.contains("Field Moves - Charizard Lv.50"))
    }

    @Test
    fun `the WAV header describes the 16-bit mono samples that follow it`() {
        val wav = AudioUtils.pcmToWav(shortArrayOf(1, -2), 48000, 1, 16)
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(wav, at, 4)

        // fmt starts at 12 with a 16-byte body, so pcmData's walk reaches data at 12 + 8 + 16 =
        // 36.
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
        // With 2 samples of 2 bytes each: RIFF size 48 - 8 = 40, fmt size 16, byte rate 48000 x 1
        // x 2 = 96000, and data size 4.
        assertEquals(listOf(40, 16, 48000, 96000, 4), listOf(header.getInt(4), header.getInt(16), header.getInt(24), header.getInt(28), header.getInt(40)))
        // Format 1 and 1 channel sit at 20 and 22, block align 2 and 16 bits at 32 and 34, then
        // the samples 1 and -2 at 44 and 46.
        assertEquals(listOf<Short>(1, 1, 2, 16, 1, -2), listOf(20, 22, 32, 34, 44, 46).map { header.getShort(it) })
        // 44 header bytes plus 4 sample bytes.
        assertEquals(48, wav.size)
    }
}
