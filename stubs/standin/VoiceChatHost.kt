// Stand-in for the Simple Voice Chat server side: it starts voice chat plugins, hands them Opus
// decoders (Concentus, 48 kHz mono, 960-sample frames) and delivers what a player says as Opus
// microphone packets, one 20 ms frame at a time.
package standin

import de.maxhenkel.voicechat.api.ServerPlayer
import de.maxhenkel.voicechat.api.VoicechatConnection
import de.maxhenkel.voicechat.api.VoicechatPlugin
import de.maxhenkel.voicechat.api.VoicechatServerApi
import de.maxhenkel.voicechat.api.events.Event
import de.maxhenkel.voicechat.api.events.EventRegistration
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent
import de.maxhenkel.voicechat.api.opus.OpusDecoder
import de.maxhenkel.voicechat.api.packets.MicrophonePacket
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.function.Consumer
import net.minecraft.class_3222

class VoiceChatHost : VoicechatServerApi, EventRegistration {
    private val handlers = mutableListOf<Pair<Class<*>, Consumer<Any>>>()

    @Suppress("UNCHECKED_CAST")
    override fun <T : Event> registerEvent(eventClass: Class<T>, onEvent: Consumer<T>) {
        handlers.add(eventClass to (onEvent as Consumer<Any>))
    }

    private fun fire(event: Event) = handlers.filter { it.first.isInstance(event) }.forEach { it.second.accept(event) }

    override fun createDecoder(): OpusDecoder = object : OpusDecoder {
        private val decoder = io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1)

        override fun decode(data: ByteArray?): ShortArray {
            val pcm = ShortArray(FRAME_SAMPLES)
            val samples = decoder.decode(data, 0, data?.size ?: 0, pcm, 0, FRAME_SAMPLES, false)
            return pcm.copyOf(samples)
        }

        override fun close() {}
    }

    /** Starts a plugin as the voice chat server does: initialize, then its events. */
    fun load(plugin: VoicechatPlugin) {
        plugin.initialize(this)
        plugin.registerEvents(this)
    }

    fun serverStarted() = fire(object : VoicechatServerStartedEvent {
        override val voicechat = this@VoiceChatHost
    })

    /** The player says the PCM samples (16-bit mono 48 kHz): one Opus frame every 20 ms. */
    fun speak(player: class_3222, pcm: ByteArray) {
        val samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val connection = object : VoicechatConnection {
            override fun getPlayer() = object : ServerPlayer {
                override fun getUuid(): UUID = player.method_5667()
            }
        }
        val begin = System.nanoTime()
        for ((index, start) in (samples.indices step FRAME_SAMPLES).withIndex()) {
            // The last frame is padded with silence.
            val frame = samples.copyOfRange(start, minOf(start + FRAME_SAMPLES, samples.size)).copyOf(FRAME_SAMPLES)
            val opus = ByteArray(1275)
            val size = encoder.encode(frame, 0, FRAME_SAMPLES, opus, 0, opus.size)
            fire(object : MicrophonePacketEvent {
                override val senderConnection = connection
                override val packet = object : MicrophonePacket {
                    override val opusEncodedData = opus.copyOf(size)
                }
            })
            // Frames keep to a 20 ms clock, however long encoding takes.
            Thread.sleep(maxOf(0L, (begin + (index + 1) * 20_000_000L - System.nanoTime()) / 1_000_000))
        }
    }

    companion object {
        const val SAMPLE_RATE = 48000
        const val FRAME_SAMPLES = 960
    }
}
