// Stand-in for the Simple Voice Chat API's events and their registration.
package de.maxhenkel.voicechat.api.events

import de.maxhenkel.voicechat.api.VoicechatConnection
import de.maxhenkel.voicechat.api.VoicechatServerApi
import de.maxhenkel.voicechat.api.packets.MicrophonePacket
import java.util.function.Consumer

/**
 * Unlike the real API's Event, this cannot be cancelled.
 */
interface Event

interface EventRegistration {
    fun <T : Event> registerEvent(eventClass: Class<T>, onEvent: Consumer<T>)
}

interface VoicechatServerStartedEvent : Event {
    val voicechat: VoicechatServerApi
}

interface MicrophonePacketEvent : Event {
    val senderConnection: VoicechatConnection?
    val packet: MicrophonePacket
}
