/*
 * Checks the chat output of /fm and /fieldmoves. This covers the move list for the ridden Pokemon,
 * the help text, and the cases where no list is shown. Chat lines are compared exactly, with each
 * clickable part written as a <click: command> marker.
 */
package com.example.cobblemonfield

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandTest {
    private val host = TestHost()

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `a rider types fm and receives the move list`() {
        host.rideCharizard(FLAMETHROWER, TACKLE)
        // Riding already prints the mount's move list, so chat is emptied to compare only the /fm
        // output.
        host.steve.chat.clear()

        host.run("/fm")

        // Each move line carries the type, current and maximum PP, and power. Its click runs
        // /fieldmoves use with the slot counted from 1.
        val list = listOf(
            "",
            "=====================================",
            "Field Moves - Charizard Lv.50",
            "=====================================",
            " [1] Flamethrower <click: /fieldmoves use 1> [Fire] PP: 15/15 | Pow: 90",
            " [2] Tackle <click: /fieldmoves use 2> [Normal] PP: 35/35 | Pow: 40",
            "=====================================",
            "Click a move, or type /fm use <1-4>",
            ""
        )
        assertEquals(list, host.steve.chat)
        host.steve.chat.clear()
        // /fieldmoves must give the same lines as its short alias.
        host.run("/fieldmoves")
        assertEquals(list, host.steve.chat)
    }

    @Test
    fun `help tells the clicks as the mod handles them`() {
        host.run("/fieldmoves help")

        assertEquals(listOf(
            "",
            "=== Field Moves Help ===",
            "/fieldmoves - Show available moves",
            "/fieldmoves use <1-4> - Use a specific move",
            "/fm - Short alias for /fieldmoves",
            "Mouse Controls: Right Click mob = Use move, Right Click your Pokemon = Cycle move, " +
                "Shift+Right Click your Pokemon = Normal interaction",
            "",
            "Tip: Ride a Pokemon and type /fm to see clickable moves!",
            ""
        ), host.steve.chat)
    }

    @Test
    fun `the list is refused without a Pokemon, without moves and in a battle`() {
        // No Pokemon has been spawned yet, so the command answers with a single line.
        host.run("/fm")
        assertEquals(listOf("You need to ride or be near one of your Pokemon."), host.steve.chat)

        host.rideCharizard()
        host.steve.chat.clear()
        host.run("/fm")
        assertEquals(listOf("Your Pokemon knows no moves."), host.steve.chat)

        host.steve.chat.clear()
        // During a battle the command prints nothing at all.
        host.run("battle on", "/fm")
        assertEquals(emptyList<String>(), host.steve.chat)
    }

    @Test
    fun `a move without PP is listed without a click`() {
        val mount = host.rideCharizard(FLAMETHROWER) as PokemonEntity
        // With PP set to 0, the move is still listed, but without its click marker.
        mount.pokemon.moveSet.moves[0].currentPp = 0

        host.run("/fm")

        assertTrue(host.steve.chat.contains(" [1] Flamethrower [Fire] PP: 0/15 | Pow: 90"), host.steve.chat.toString())
    }
}
