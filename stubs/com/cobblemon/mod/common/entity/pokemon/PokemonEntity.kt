// Stand-in for Cobblemon's PokemonEntity: a Pokemon in the world, an animal that a player may own
// and ride. Its cry is told to the world's listener.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1309
import net.minecraft.class_1429
import net.minecraft.class_1937

class PokemonEntity(world: class_1937, val pokemon: Pokemon, private val owner: class_1309?) :
    class_1429(world, pokemon.species.name) {
    val isBusy = false
    val tethering: PokemonPastureBlockEntity.Tethering? = null

    fun getCurrentPoseType() = PoseType.STAND

    fun method_35057() = owner

    fun cry() = method_37908().tell("$this cries")
}
