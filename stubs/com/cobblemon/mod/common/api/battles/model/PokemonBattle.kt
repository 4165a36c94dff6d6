// Stand-in for Cobblemon's PokemonBattle.
package com.cobblemon.mod.common.api.battles.model

import java.util.UUID

class PokemonBattle(val playerId: UUID)
