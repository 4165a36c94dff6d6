// Stand-in for the Simple Voice Chat API's Opus decoder: one Opus frame in, PCM samples out.
package de.maxhenkel.voicechat.api.opus

interface OpusDecoder {
    fun decode(data: ByteArray?): ShortArray
    fun close()
}
