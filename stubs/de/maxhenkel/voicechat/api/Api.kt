// Stand-in for the Simple Voice Chat API's plugin, API and connection types.
package de.maxhenkel.voicechat.api

import de.maxhenkel.voicechat.api.events.EventRegistration
import de.maxhenkel.voicechat.api.opus.OpusDecoder
import java.util.UUID

interface VoicechatPlugin {
    fun getPluginId(): String
    fun initialize(api: VoicechatApi) {}
    fun registerEvents(registration: EventRegistration) {}
}

interface VoicechatApi

interface VoicechatServerApi : VoicechatApi {
    fun createDecoder(): OpusDecoder
}

interface ServerPlayer {
    fun getUuid(): UUID
}

interface VoicechatConnection {
    fun getPlayer(): ServerPlayer
}
