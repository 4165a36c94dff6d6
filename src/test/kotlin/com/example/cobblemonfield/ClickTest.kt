/*
 * Checks how right-clicks on entities are routed. A click on the player's own Pokemon cycles the
 * selected move unless the player is sneaking, a click on a mob uses the selected move on it, and
 * clicks on anything else go on to the game. The Charizard here is spawned for Steve but never
 * ridden.
 */
package com.example.cobblemonfield

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClickTest {
    private val host = TestHost()
    private val charizard = host.run("pokemon charizard 50 $FLAMETHROWER $TACKLE") as PokemonEntity

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `a right-click on your own Pokemon selects the next move, and with sneak passes`() {
        // The second click comes within the 150 ms debounce, so the selection stays.
        host.run("click ${charizard.method_5628()}", "click ${charizard.method_5628()}")

        // Both clicks are logged as handled and each one redraws the action bar. The debounced
        // click still leaves Tackle selected.
        assertEquals(List(2) { "[1] Flamethrower  >> [2] Tackle <<" }, host.steve.actionBar)
        assertEquals(2, host.log.count { it == "click: handled" })

        // With sneak on, the click is not handled here, so no third action bar line appears.
        host.run("sneak on", "click ${charizard.method_5628()}")
        assertEquals(2, host.steve.actionBar.size)
        assertTrue(host.logged("click: passed on to the game"))
    }

    @Test
    fun `a right-click on a mob uses the selected move on it, and one on a boat is passed on`() {
        val zombie = host.run("mob zombie 2 0 4")
        val boat = host.run("mob boat 1 0 3")

        // A boat is neither the player's Pokemon nor a target, so the click is passed on and the
        // zombie keeps its 20 health.
        host.run("click ${boat!!.method_5628()}", "wait 30")
        assertTrue(host.logged("click: passed on to the game"))
        assertEquals(20f, host.health(zombie))

        // The first click moves the selection from Flamethrower to Tackle, so the zombie is hit
        // with Tackle, as its PP of 34 confirms.
        host.run("click ${charizard.method_5628()}", "click ${zombie!!.method_5628()}", "wait 30")

        assertTrue(host.health(zombie) < 20f)
        assertEquals(listOf(15, 34), charizard.pokemon.moveSet.moves.map { it.currentPp })
    }
}
