package com.example.cobblemonfield.voice

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioUtils {
    /**
     * Converts raw PCM audio data to WAV format
     * 
     * @param pcmData Raw PCM audio samples (shorts)
     * @param sampleRate Sample rate in Hz (typically 48000)
     * @param channels Number of channels (typically 1 for mono)
     * @param bitsPerSample Bit depth (typically 16)
     * @return WAV file data as byte array
     */
    fun pcmToWav(pcmData: ShortArray, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        // For 48000 Hz mono 16-bit: 48000 * 1 * 16 / 8 = 96000 bytes per second.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        // Mono 16-bit gives 1 * 16 / 8 = 2 bytes per frame.
        val blockAlign = channels * bitsPerSample / 8
        // Always counts 2 bytes per sample, so the header matches the data only when bitsPerSample
        // is 16.
        val dataSize = pcmData.size * 2  // shorts to bytes
        // The RIFF size excludes its own 8-byte header: 4 for "WAVE", 24 for fmt, 8 for the data
        // header. For 24000 samples: 48000 + 36 = 48036.
        val totalSize = 36 + dataSize
        
        val output = ByteArrayOutputStream()
        
        // WAV header
        // RIFF chunk descriptor
        output.write("RIFF".toByteArray())
        output.write(intToBytes(totalSize, ByteOrder.LITTLE_ENDIAN))
        output.write("WAVE".toByteArray())
        
        // fmt sub-chunk
        output.write("fmt ".toByteArray())
        output.write(intToBytes(16, ByteOrder.LITTLE_ENDIAN))  // Sub-chunk size
        output.write(shortToBytes(1, ByteOrder.LITTLE_ENDIAN))  // Audio format (1 = PCM)
        output.write(shortToBytes(channels.toShort(), ByteOrder.LITTLE_ENDIAN))
        output.write(intToBytes(sampleRate, ByteOrder.LITTLE_ENDIAN))
        output.write(intToBytes(byteRate, ByteOrder.LITTLE_ENDIAN))
        output.write(shortToBytes(blockAlign.toShort(), ByteOrder.LITTLE_ENDIAN))
        output.write(shortToBytes(bitsPerSample.toShort(), ByteOrder.LITTLE_ENDIAN))
        
        // data sub-chunk
        output.write("data".toByteArray())
        output.write(intToBytes(dataSize, ByteOrder.LITTLE_ENDIAN))
        
        // Convert PCM shorts to bytes (little-endian)
        val byteBuffer = ByteBuffer.allocate(dataSize)
        // Byte order must be set before any putShort, or samples are written big-endian.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        for (sample in pcmData) {
            byteBuffer.putShort(sample)
        }
        output.write(byteBuffer.array())
        
        return output.toByteArray()
    }
    
    /**
     * Converts PCM byte array (16-bit little-endian) to WAV format
     */
    fun pcmBytesToWav(pcmBytes: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        // An odd trailing byte is dropped, because the short view covers only whole 2-byte pairs.
        val shortBuffer = ByteBuffer.wrap(pcmBytes)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        
        val pcmShorts = ShortArray(shortBuffer.remaining())
        shortBuffer.get(pcmShorts)
        
        return pcmToWav(pcmShorts, sampleRate, channels, bitsPerSample)
    }
    
    private fun intToBytes(value: Int, order: ByteOrder): ByteArray {
        return ByteBuffer.allocate(4)
            .order(order)
            .putInt(value)
            .array()
    }
    
    private fun shortToBytes(value: Short, order: ByteOrder): ByteArray {
        return ByteBuffer.allocate(2)
            .order(order)
            .putShort(value)
            .array()
    }
}
