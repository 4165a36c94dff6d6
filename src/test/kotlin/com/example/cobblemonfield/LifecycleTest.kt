/*
 * Checks that per-player state is dropped on disconnect and that shared lists are emptied when the
 * server stops. Each test stops its own server, because the second test is about the stop itself.
 */
package com.example.cobblemonfield

import com.example.cobblemonfield.api.CobblemonFieldAPI
import com.example.cobblemonfield.server.FieldMoveHandler
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_3244
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LifecycleTest {
    private val host = TestHost()
    private val steve = host.steve.method_5667()

    @Test
    fun `a disconnect clears the player's cooldown, selection and mount`() {
        host.rideCharizard(FLAMETHROWER, TACKLE)
        host.run("/fm use 1")
        FieldMoveHandler.setSelectedMove(steve, 1)
        host.steve.chat.clear()

        // The disconnect event is fired by hand through the Fabric invoker, since the player never
        // really leaves.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(class_3244(host.steve), host.server.server)

        assertEquals(0L, FieldMoveHandler.getRemainingCooldown(steve))
        assertEquals(0, FieldMoveHandler.getSelectedMove(steve))
        host.run("wait 1")
        // The move list header prints again on the next tick, as it does when a Pokemon is first
        // ridden.
        assertTrue(host.steve.chat.contains("========= Field Moves - Charizard Lv.50 ========="), "the mount counts as new")
        host.server.stop()
    }

    @Test
    fun `stopping the server clears the blacklist and the disabled players`() {
        // The blacklist and the disabled set are filled through the API before the stop, so the
        // assertions show that the stop emptied them.
        CobblemonFieldAPI.blacklistMove("tackle")
        CobblemonFieldAPI.setFieldMovesEnabled(steve, false)

        host.server.stop()

        assertEquals(emptySet<String>(), CobblemonFieldAPI.getBlacklistedMoves())
        assertTrue(CobblemonFieldAPI.isFieldMovesEnabled(steve))
    }
}
