package com.example.cobblemonfield.server

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.pokemon.Pokemon
import com.example.cobblemonfield.FieldMoveConfig
import net.minecraft.class_1309

/**
 * Turns a move's power into damage on Minecraft's health scale, where a player or a zombie has 20.
 * Critical hits and range falloff are applied afterwards by MoveExecutor.
 */
object DamageCalculator {

    /**
     * power / 10, raised by 1% per Pokemon level, times the configured damage multiplier. A move
     * of power 80 at level 50 deals 8 x 1.5 = 12. Moves without power (status moves) deal 0.
     */
    fun calculateDamage(pokemon: Pokemon, move: Move, target: class_1309): Float {
        if (move.power <= 0) return 0f
        val levelFactor = 1.0 + pokemon.level / 100.0
        return (move.power / 10.0 * levelFactor * FieldMoveConfig.DAMAGE_MULTIPLIER.get()).toFloat()
    }
}
