/*
 * Checks when a Pokemon's moves are announced to its owner: on mounting, and when an owned Pokemon
 * comes near without being ridden.
 */
package com.example.cobblemonfield

import com.example.cobblemonfield.server.FieldMoveHandler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MountTest {
    private val host = TestHost()

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `mounting a Pokemon shows its moves and selects the first`() {
        val charizard = host.run("pokemon charizard 50 $FLAMETHROWER $TACKLE")!!
        // This click selects Tackle first, so the later check shows that mounting resets the
        // selection to slot 0.
        host.run("click ${charizard.method_5628()}")

        host.run("ride ${charizard.method_5628()}", "wait 1")

        assertTrue(host.steve.chat.contains("========= Field Moves - Charizard Lv.50 ========="), host.steve.chat.toString())
        // The mount announcement uses its own layout, with PP written without a space.
        assertTrue(host.steve.chat.contains("  [2] Tackle <click: /fieldmoves use 2> [Normal] PP:35/35"))
        assertEquals(">> [1] Flamethrower <<  [2] Tackle", host.steve.actionBar.last())
        assertEquals(0, FieldMoveHandler.getSelectedMove(host.steve.method_5667()))
    }

    @Test
    fun `one of your Pokemon coming near shows its moves`() {
        // Nothing is announced within 19 ticks of spawning. The next tick brings the list.
        host.run("pokemon charizard 50 $FLAMETHROWER", "wait 19")
        assertEquals(emptyList<String>(), host.steve.chat)

        host.run("wait 1")

        assertTrue(host.steve.chat.contains("========= Field Moves - Charizard Lv.50 ========="), host.steve.chat.toString())
    }
}
