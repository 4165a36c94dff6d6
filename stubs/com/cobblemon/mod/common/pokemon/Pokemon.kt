// Stand-in for Cobblemon's Pokemon and Species: a Pokemon's data, apart from its entity.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

class Species(val name: String) {
    fun eyeHeight(entity: PokemonEntity) = entity.method_17682() * 0.85f
}

class Pokemon(val species: Species, val level: Int, val shiny: Boolean, val moveSet: MoveSet)
