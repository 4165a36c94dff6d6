// Stand-in for the Simple Voice Chat API's MicrophonePacket: one Opus frame a player spoke.
package de.maxhenkel.voicechat.api.packets

interface MicrophonePacket {
    val opusEncodedData: ByteArray
}
