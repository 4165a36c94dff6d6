// Stand-in for Cobblemon's pasture block entity, whose Tethering ties a Pokemon to a pasture.
package com.cobblemon.mod.common.block.entity

class PokemonPastureBlockEntity {
    class Tethering
}
