package com.example.cobblemonfield.voice

/**
 * Interface for speech recognition engines
 */
interface SpeechRecognizer {
    /**
     * Process audio data and return recognized text
     * 
     * @param audioData Audio data to recognize
     * @return Recognized text, or null if nothing was recognized
     */
    fun recognize(audioData: ByteArray): String?
    
    /**
     * Check if the recognizer is ready to process audio
     */
    fun isAvailable(): Boolean
    
    /**
     * Clean up resources
     */
    fun close()
}
