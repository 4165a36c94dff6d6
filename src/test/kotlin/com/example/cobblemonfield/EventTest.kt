/*
 * Checks the PRE and POST move events. A PRE listener can veto a move before anything is spent,
 * and POST is raised only once the hit has landed.
 */
package com.example.cobblemonfield

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.example.cobblemonfield.api.FieldMoveEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EventTest {
    private val host = TestHost()
    private val mount = host.rideCharizard(FLAMETHROWER) as PokemonEntity
    private val zombie = host.run("mob zombie 0 0 6")

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `a PRE listener returning false cancels the move`() {
        // Returning false vetoes the move. The full health and the untouched 15 PP show that
        // neither damage nor cost followed.
        FieldMoveEvent.PRE.register { false }

        host.run("/fm use 1", "wait 40")

        assertEquals(20f, host.health(zombie))
        assertEquals(15, mount.pokemon.moveSet.moves[0].currentPp)
    }

    @Test
    fun `POST fires after the hit`() {
        val seen = mutableListOf<String>()
        FieldMoveEvent.POST.register { seen.add("${it.move.name} by ${it.player.name}, zombie at ${host.health(zombie)}") }

        // POST has not fired after 29 ticks, but it has fired after 40.
        host.run("/fm use 1", "wait 29")
        assertEquals(emptyList<String>(), seen)
        host.run("wait 11")

        // The health recorded inside the listener equals the health afterwards and is below 20, so
        // the damage was applied before POST ran.
        assertEquals(listOf("flamethrower by Steve, zombie at ${host.health(zombie)}"), seen)
        assert(host.health(zombie) < 20f)
    }
}
