package com.example.cobblemonfield.voice

import com.example.cobblemonfield.CobblemonFieldMod

import de.maxhenkel.voicechat.api.VoicechatApi
import de.maxhenkel.voicechat.api.VoicechatPlugin
import de.maxhenkel.voicechat.api.VoicechatServerApi
import de.maxhenkel.voicechat.api.events.EventRegistration
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Voice Chat plugin that captures microphone audio from Simple Voice Chat
 */
class CobblemonVoiceChatPlugin : VoicechatPlugin {
    companion object {
        /**
         * Stays null until the voice chat server starts; packets arriving before then are dropped,
         * not buffered.
         */
        private var serverApi: VoicechatServerApi? = null
        
        // Store buffered audio frames per player
        private val audioBuffers = ConcurrentHashMap<UUID, AudioBuffer>()
        
        // Audio duration settings (in milliseconds)
        private const val MIN_AUDIO_DURATION_MS = 500L   // Minimum 0.5 seconds of audio
        private const val MAX_AUDIO_DURATION_MS = 5000L  // Maximum 5 seconds of audio
        /**
         * Silence is measured as the time since the last packet arrived.
         */
        private const val SILENCE_THRESHOLD_MS = 800L    // Stop buffering after 0.8 seconds of silence

        init {
            // No packets come once a player stops talking, so silence is also checked between them.
            Executors.newSingleThreadScheduledExecutor { Thread(it, "cobblemonfield-voice-silence").apply { isDaemon = true } }
                .scheduleWithFixedDelay({
                    val api = serverApi ?: return@scheduleWithFixedDelay
                    for ((playerUuid, buffer) in audioBuffers) {
                        buffer.checkAndExtractFrames(System.currentTimeMillis(), MIN_AUDIO_DURATION_MS, MAX_AUDIO_DURATION_MS, SILENCE_THRESHOLD_MS)
                            ?.let { processFrames(playerUuid, api, it) }
                    }
                }, 100, 100, TimeUnit.MILLISECONDS)
        }

        private fun processFrames(playerUuid: UUID, api: VoicechatServerApi, frames: List<ByteArray>) {
            // Any failure here, such as decoder creation, WAV building or command processing,
            // drops the batch, since the frames were already taken out of the buffer.
            try {
                // Create decoder for this batch of frames
                val decoder = api.createDecoder()
                
                // Decode all frames to PCM
                val pcmSamples = mutableListOf<Short>()
                for (opusFrame in frames) {
                    // Catching per frame lets one corrupt frame be skipped without losing the rest
                    // of the batch.
                    try {
                        val decodedPcm = decoder.decode(opusFrame)
                        // Null or empty decoder output adds nothing, so a batch can end up with no
                        // samples and no WAV.
                        if (decodedPcm != null && decodedPcm.isNotEmpty()) {
                            pcmSamples.addAll(decodedPcm.toList())
                        }
                    } catch (e: Exception) {
                        // Skip frames that can't be decoded
                        CobblemonFieldMod.LOGGER.debug("Error decoding Opus frame: ${e.message}")
                    }
                }
                
                // Close the decoder  
                decoder.close()
                
                // If we have PCM data, convert to WAV and process
                if (pcmSamples.isNotEmpty()) {
                    // Convert PCM samples to WAV format
                    val wavData = AudioUtils.pcmToWav(
                        pcmData = pcmSamples.toShortArray(),
                        sampleRate = 48000,
                        channels = 1,
                        bitsPerSample = 16
                    )
                    
                    // Send to command processor
                    VoiceCommandProcessor.processAudioWav(playerUuid, wavData)
                }
            } catch (e: Exception) {
                CobblemonFieldMod.LOGGER.debug("Error decoding audio: ${e.message}")
            }
        }
    }
    
    /**
     * Identifier this plugin registers under with the voice chat API.
     */
    override fun getPluginId(): String {
        return "cobblemonfield"
    }
    
    override fun initialize(api: VoicechatApi) {
        CobblemonFieldMod.LOGGER.info("Initializing Cobblemon Voice Chat integration")
    }
    
    override fun registerEvents(registration: EventRegistration) {
        // Register the server started event
        registration.registerEvent(
            VoicechatServerStartedEvent::class.java,
            this::onServerStarted
        )
        registration.registerEvent(
            MicrophonePacketEvent::class.java,
            this::onMicrophonePacket
        )
    }
    
    private fun onServerStarted(event: VoicechatServerStartedEvent) {
        serverApi = event.voicechat
        CobblemonFieldMod.LOGGER.info("Voice chat server started - voice commands enabled!")
    }
    
    private fun onMicrophonePacket(event: MicrophonePacketEvent) {
        val connection = event.senderConnection ?: return
        
        val player = connection.getPlayer()
        val playerUuid = player.getUuid()
        // Checked before the buffer is created, so no frames accumulate before the server starts.
        val api = serverApi ?: return
        
        // Get or create audio buffer for this player
        val buffer = audioBuffers.computeIfAbsent(playerUuid) { AudioBuffer() }
        
        // Get the Opus encoded audio data
        val packet = event.packet
        val opusData = packet.opusEncodedData
        
        // Add frame to buffer
        buffer.addAudio(opusData)
        
        // Check if we should process the accumulated audio
        val frames = buffer.checkAndExtractFrames(
            currentTime = System.currentTimeMillis(),
            minDuration = MIN_AUDIO_DURATION_MS,
            maxDuration = MAX_AUDIO_DURATION_MS,
            silenceThreshold = SILENCE_THRESHOLD_MS
        )
        
        // A non-null result means the buffer has already been reset, so this batch is handled only
        // here.
        if (frames != null) {
            processFrames(playerUuid, api, frames)
        }
    }
    
    /**
     * Buffer to accumulate audio frames over time
     */
    private class AudioBuffer {
        private val audioChunks = mutableListOf<ByteArray>()
        /**
         * 0 marks an empty buffer; it is set from the first chunk after each reset.
         */
        private var startTime: Long = 0
        private var lastAudioTime: Long = 0
        
        @Synchronized
        fun addAudio(data: ByteArray) {
            val now = System.currentTimeMillis()
            if (audioChunks.isEmpty()) {
                startTime = now
            }
            lastAudioTime = now
            // Keeps a copy, so later changes to the packet's array cannot alter buffered frames.
            audioChunks.add(data.copyOf())
        }
        
        @Synchronized
        fun checkAndExtractFrames(
            currentTime: Long,
            minDuration: Long,
            maxDuration: Long,
            silenceThreshold: Long
        ): List<ByteArray>? {
            // An empty buffer never yields a batch.
            if (audioChunks.isEmpty()) return null
            
            // Example: startTime 1000 and currentTime 6200 give 5200 ms, which meets the 5000 ms
            // maximum and flushes.
            val duration = currentTime - startTime
            // 0 means no audio has been recorded since the last reset.
            val silenceDuration = if (lastAudioTime == 0L) 0L else currentTime - lastAudioTime
            
            // Process if we've reached max duration OR if there's been silence and we have minimum duration
            val shouldProcess = duration >= maxDuration || 
                              (silenceDuration >= silenceThreshold && duration >= minDuration)
            
            if (shouldProcess) {
                // Takes a snapshot before clear, so the returned list is not emptied along with
                // the buffer.
                val frames = audioChunks.toList()
                audioChunks.clear()
                startTime = 0
                lastAudioTime = 0
                return frames
            }
            
            return null
        }
    }
}
