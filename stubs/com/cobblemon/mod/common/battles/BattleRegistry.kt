// Stand-in for Cobblemon's BattleRegistry: the battles players are in.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BattleRegistry {
    private val battles = ConcurrentHashMap<UUID, PokemonBattle>()

    fun getBattleByParticipatingPlayerId(playerId: UUID): PokemonBattle? = battles[playerId]

    /**
     * Unlike Cobblemon's startBattle, this takes only a player id.
     */
    fun startBattle(playerId: UUID) = battles.put(playerId, PokemonBattle())
    fun endBattle(playerId: UUID) = battles.remove(playerId)
}
