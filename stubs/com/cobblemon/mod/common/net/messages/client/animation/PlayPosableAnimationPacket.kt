// Stand-in for Cobblemon's PlayPosableAnimationPacket: an entity plays animations.
package com.cobblemon.mod.common.net.messages.client.animation

import com.cobblemon.mod.common.api.net.NetworkPacket

class PlayPosableAnimationPacket(val entityId: Int, val animation: Set<String>, expressions: List<String>) : NetworkPacket<PlayPosableAnimationPacket> {
    override fun toString() = "animation $animation on entity #$entityId"
}
