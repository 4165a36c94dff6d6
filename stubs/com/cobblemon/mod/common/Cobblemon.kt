// Stand-in for Cobblemon's Cobblemon (the battle registry), CobblemonNetwork (keeps and reports
// each packet sent to a player) and CobblemonSounds (the impact sounds).
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.net.NetworkPacket
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.util.cobblemonResource
import net.minecraft.class_3222
import net.minecraft.class_3414

object Cobblemon {
    val battleRegistry = BattleRegistry
}

object CobblemonNetwork {
    val sent = HashMap<java.util.UUID, MutableList<NetworkPacket<*>>>()

    /**
     * Unlike Cobblemon's, which sends the packet to the player's client, this stub only keeps it
     * under the player's UUID in sent and reports it to the world's listener.
     */
    fun sendPacket(player: class_3222, packet: NetworkPacket<*>) {
        sent.getOrPut(player.method_5667()) { mutableListOf() }.add(packet)
        player.method_37908().tell("packet to ${player.name}: $packet")
    }
}

object CobblemonSounds {
    /** Every sound below, for the stand-in server to register. */
    val all = mutableListOf<class_3414>()

    private fun create(path: String) = class_3414(cobblemonResource(path)).also { all.add(it) }

    val IMPACT_NORMAL = create("impact.normal")
    val IMPACT_FIRE = create("impact.fire")
    val IMPACT_WATER = create("impact.water")
    val IMPACT_GRASS = create("impact.grass")
    val IMPACT_ELECTRIC = create("impact.electric")
    val IMPACT_ICE = create("impact.ice")
    val IMPACT_FIGHTING = create("impact.fighting")
    val IMPACT_POISON = create("impact.poison")
    val IMPACT_GROUND = create("impact.ground")
    val IMPACT_FLYING = create("impact.flying")
    val IMPACT_PSYCHIC = create("impact.psychic")
    val IMPACT_BUG = create("impact.bug")
    val IMPACT_ROCK = create("impact.rock")
    val IMPACT_GHOST = create("impact.ghost")
    val IMPACT_DRAGON = create("impact.dragon")
    val IMPACT_DARK = create("impact.dark")
    val IMPACT_STEEL = create("impact.steel")
    val IMPACT_FAIRY = create("impact.fairy")
}
