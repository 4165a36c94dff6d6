/*
 * Exercises the public API object against a running test server in which Steve rides a level 50
 * Charizard that knows three moves. It covers setting and reading the cooldown, running moves by
 * name or index, reading the mount's move names, and the damage figures the API returns. Each test
 * gets a fresh host from the field initializers, and that host's server is stopped after the test.
 */
package com.example.cobblemonfield

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.example.cobblemonfield.api.CobblemonFieldAPI
import java.util.UUID
import net.minecraft.class_1309
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApiTest {
    private val host = TestHost()
    private val steve = host.steve.method_5667()
    /**
     * The third move is given inline as name:type:category:power:pp, so Swords Dance has power 0
     * and 20 PP.
     */
    private val mount = host.rideCharizard(FLAMETHROWER, TACKLE, "swordsdance:normal:status:0:20") as PokemonEntity

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `the cooldown can be set, read in ticks and cleared`() {
        // The test expects 5000 to be read back as 1200, so the cooldown is capped there.
        CobblemonFieldAPI.setCooldownTicks(5000)
        assertEquals(1200, CobblemonFieldAPI.getCooldownTicks())

        host.run("/fm use 1")

        val remaining = CobblemonFieldAPI.getRemainingCooldown(steve)
        // The range leaves room for ticks that pass while the command runs.
        assertTrue(remaining in 1190..1200, "remaining $remaining")
        assertTrue(CobblemonFieldAPI.isOnCooldown(steve))
        CobblemonFieldAPI.clearCooldown(steve)
        assertFalse(CobblemonFieldAPI.isOnCooldown(steve))
    }

    @Test
    fun `other mods run moves by name or index and read the ridden Pokemon's moves`() {
        val zombie = host.run("mob zombie 0 0 6")

        // Names come back lowercased and in move-set order. An id that is not the player's mount
        // yields an empty list, not an error.
        assertEquals(listOf("flamethrower", "tackle", "swordsdance"), CobblemonFieldAPI.getMoveNamesForVehicle(steve, mount.method_5667()))
        assertEquals(emptyList<String>(), CobblemonFieldAPI.getMoveNamesForVehicle(steve, UUID.randomUUID()))
        assertFalse(CobblemonFieldAPI.executeMoveByName(steve, "surf"))
        // Indexes count from 0. With three moves, 4 is out of range, and 1 runs Tackle, as the PP
        // check at the end confirms.
        assertFalse(CobblemonFieldAPI.executeMoveByIndex(steve, 4))
        assertTrue(CobblemonFieldAPI.executeMoveByIndex(steve, 1))
        // Clearing the cooldown lets the next call run at once. Otherwise the default cooldown
        // would refuse it.
        CobblemonFieldAPI.clearCooldown(steve)
        // Name lookup ignores case.
        assertTrue(CobblemonFieldAPI.executeMoveByName(steve, "FLAMETHROWER"))
        host.run("wait 40")

        assertTrue(host.health(zombie) < 20f)
        // Flamethrower going from 15 to 14 and Tackle from 35 to 34 show that each successful call
        // spent one PP. Swords Dance stays at 20.
        assertEquals(listOf(14, 34, 20), mount.pokemon.moveSet.moves.map { it.currentPp })
    }

    @Test
    fun `calculated damage follows the damage multiplier`() {
        val zombie = host.run("mob zombie 0 0 6") as class_1309
        val flamethrower = mount.pokemon.moveSet.moves[0]
        val tackle = mount.pokemon.moveSet.moves[1]
        val swordsdance = mount.pokemon.moveSet.moves[2]

        // At 90 power, level 50 and multiplier 1, the damage is 90 / 10 x 1.5 = 13.5.
        assertEquals(13.5f, CobblemonFieldAPI.calculateDamage(mount.pokemon, flamethrower, zombie))
        CobblemonFieldAPI.setDamageMultiplier(2.0)
        // With multiplier 2, Tackle deals 40 / 10 x 1.5 x 2 = 12.
        assertEquals(12f, CobblemonFieldAPI.calculateDamage(mount.pokemon, tackle, zombie))
        // Swords Dance has power 0, so the calculator returns 0 before the multiplier matters.
        assertEquals(0f, CobblemonFieldAPI.calculateDamage(mount.pokemon, swordsdance, zombie))
        CobblemonFieldAPI.setDamageMultiplier(-1.0)
        // The formula alone would give -6 here. The test expects a negative multiplier to yield 0.
        assertEquals(0f, CobblemonFieldAPI.calculateDamage(mount.pokemon, tackle, zombie))
        // FieldMoveConfig is a shared object, so the multiplier is put back to 1.0.
        CobblemonFieldAPI.setDamageMultiplier(1.0)
    }
}
