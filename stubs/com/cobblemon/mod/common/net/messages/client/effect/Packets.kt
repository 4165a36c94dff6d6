// Stand-in for Cobblemon's particle packets: a Snowstorm effect at a point or on an entity.
package com.cobblemon.mod.common.net.messages.client.effect

import com.cobblemon.mod.common.api.net.NetworkPacket
import net.minecraft.class_243
import net.minecraft.class_2960

class SpawnSnowstormParticlePacket(val effectId: class_2960, val position: class_243) : NetworkPacket<SpawnSnowstormParticlePacket> {
    override fun toString() = "particle $effectId at $position"
}

class SpawnSnowstormEntityParticlePacket(val effectId: class_2960, val entityId: Int, val locator: List<String>) : NetworkPacket<SpawnSnowstormEntityParticlePacket> {
    override fun toString() = "particle $effectId on entity #$entityId at $locator"
}
