/*
 * Runs moves end to end through /fm use and checks their effects on mobs, the rider and PP. It
 * also covers every refusal path, target filters, range falloff and the particles drawn. The
 * class-wide host has a cooldown of 0, so a test can use moves back to back. Tests that need other
 * settings replace host, and the after-each hook stops whichever host is current. Waits of 30 to
 * 45 ticks give a move time to land before the checks.
 */
package com.example.cobblemonfield

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.example.cobblemonfield.api.CobblemonFieldAPI
import net.minecraft.class_1309
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoveUseTest {
    private var host = TestHost(mapOf("cooldownTicks" to 0))

    @AfterEach
    fun stop() = host.server.stop()

    /**
     * Reads the current PP of a move slot on the given mount, which must be a PokemonEntity.
     */
    private fun pp(mount: Any?, slot: Int = 0) = (mount as PokemonEntity).pokemon.moveSet.moves[slot].currentPp

    @Test
    fun `a special move hits the mob ahead and costs one PP`() {
        val mount = host.rideCharizard(FLAMETHROWER)
        val zombie = host.run("mob zombie 0 0 6")

        // Flamethrower is special, so it reaches the zombie six blocks ahead.
        host.run("/fm use 1", "wait 40")

        assertTrue(host.health(zombie) < 20f)
        // One use costs exactly one of Flamethrower's 15 PP.
        assertEquals(14, pp(mount))
        // The zombie stands along +Z from the Pokemon: knocked away, it moves along +Z.
        assertTrue(zombie!!.method_18798().field_1350 > 0.0, "velocity ${zombie.method_18798()}")
    }

    @Test
    fun `a physical move strikes in melee`() {
        host.rideCharizard(TACKLE)
        // At 2 0 4 the zombie is close enough for a physical move to reach.
        val zombie = host.run("mob zombie 2 0 4")

        host.run("/fm use 1", "wait 30")

        assertTrue(host.health(zombie) < 20f)
        assertTrue(zombie!!.method_18798().field_1350 > 0.0, "velocity ${zombie.method_18798()}")
    }

    @Test
    fun `status moves buff the rider or hinder the mobs around`() {
        host.rideCharizard("swordsdance:normal:status:0:20", "thunderwave:electric:status:0:20")
        val zombie = host.run("mob zombie 3 0 3") as class_1309

        host.run("/fm use 1", "wait 30", "/fm use 2", "wait 30")

        // Swords Dance lands on the rider as Strength 2 for 400 ticks, and Thunder Wave lands on
        // the nearby zombie as Slowness 3 for 200 ticks. Both have power 0, so no damage is
        // involved.
        assertEquals(listOf("Strength 2 for 400 ticks"), host.steve.effects.map { it.toString() })
        assertEquals(listOf("Slowness 3 for 200 ticks"), zombie.effects.map { it.toString() })
    }

    @Test
    fun `a second use inside the cooldown is refused`() {
        // A fresh host with default settings brings back the cooldown that the class-wide host
        // turns off.
        host = TestHost()
        val mount = host.rideCharizard(FLAMETHROWER)

        host.run("/fm use 1", "/fm use 1", "wait 40")

        // Both uses run back to back, so the second is refused with the remaining time in seconds
        // to one decimal. The regex accepts 1.x or 2.x.
        assertTrue(host.steve.chat.any { it.matches(Regex("Wait [12]\\.\\d s before the next move\\.")) }, host.steve.chat.toString())
        // Only the first use spent PP.
        assertEquals(14, pp(mount))
    }

    @Test
    fun `moves are refused when disabled, blacklisted, of a category turned off, without PP, in a battle or out of range`() {
        val mount = host.rideCharizard(FLAMETHROWER)
        val zombie = host.run("mob zombie 0 0 6")
        val steve = host.steve.method_5667()
        // Each refusal clears chat, runs the command, undoes the blocking condition at once, and
        // returns the chat lines it produced. This way the next case starts from a usable move.
        fun refusal(command: String, undo: () -> Unit): List<String> {
            host.steve.chat.clear()
            host.run(command)
            undo()
            return host.steve.chat.toList()
        }

        CobblemonFieldAPI.setFieldMovesEnabled(steve, false)
        assertEquals(listOf("Field moves are disabled for you."), refusal("/fm use 1") { CobblemonFieldAPI.setFieldMovesEnabled(steve, true) })
        // The blacklist ignores case: the move is added as FlameThrower and removed as
        // flamethrower.
        CobblemonFieldAPI.blacklistMove("FlameThrower")
        assertEquals(listOf("Flamethrower cannot be used as a field move."), refusal("/fm use 1") { CobblemonFieldAPI.unblacklistMove("flamethrower") })
        FieldMoveConfig.ALLOW_SPECIAL.set(false)
        assertEquals(listOf("SPECIAL moves are disabled."), refusal("/fm use 1") { FieldMoveConfig.ALLOW_SPECIAL.set(true) })
        (mount as PokemonEntity).pokemon.moveSet.moves[0].currentPp = 0
        assertEquals(listOf("Flamethrower has no PP left."), refusal("/fm use 1") { mount.pokemon.moveSet.moves[0].currentPp = 15 })
        // Turning a battle on prints nothing, and a move used during it is dropped silently.
        assertEquals(emptyList<String>(), refusal("battle on") {})
        assertEquals(emptyList<String>(), refusal("/fm use 1") { host.run("battle off") })
        // Slot 2 holds no move, so the command is refused without a message.
        assertEquals(emptyList<String>(), refusal("/fm use 2") {})
        // Brigadier rejects 5 before the command runs, since the argument is bounded to 4.
        host.run("/fm use 5")
        assertTrue(host.logged("syntax error: Integer must not be more than 4, found 5"))

        // After the wait, the zombie's full health and Flamethrower's full 15 PP show that no
        // refused attempt did damage or cost anything.
        host.run("wait 40")
        assertEquals(20f, host.health(zombie))
        assertEquals(15, pp(mount))
    }

    @Test
    fun `turned-off targets are spared while a mob is hit`() {
        // Player, animal and Pokemon damage are all turned off, so of the four mobs only the
        // zombie may be hurt.
        host = TestHost(mapOf("allowPvpDamage" to false, "allowAnimalDamage" to false, "allowPokemonDamage" to false))
        host.rideCharizard(TACKLE)
        val zombie = host.run("mob zombie 2 0 4")
        // A cow, another player and a wild Pidgey stand near the zombie, one of each disabled
        // kind.
        val spared = listOf(host.run("mob cow 3 0 4"), host.run("mob player 1 0 4"), host.run("wild pidgey 5 2 0 5"))

        host.run("/fm use 1", "wait 30")

        assertTrue(host.health(zombie) < 20f)
        assertEquals(listOf(20f, 20f, 20f), spared.map { host.health(it) })
    }

    @Test
    fun `ranged falloff goes down to the configured minimum`() {
        // A critical chance of 0 removes the random factor, so only falloff reduces the 13.5 base
        // damage.
        host = TestHost(mapOf("criticalHitChance" to 0.0, "maxRange" to 10.0, "damageFalloffMin" to 0.0))
        host.rideCharizard(FLAMETHROWER)
        val zombie = host.run("mob zombie 2 0 7.9")

        host.run("/fm use 1", "wait 40")

        // 90 power at level 50 is 13.5 before falloff; about 7 of 10 blocks away leaves under half.
        val damage = 20f - host.health(zombie)
        assertTrue(damage > 0f && damage < 13.5f * 0.5f, "damage $damage")
    }

    @Test
    fun `ice beams draw the ice impact and flying strikes the aerial one`() {
        host.rideCharizard("icebeam:ice:special:90:10")
        // An Ice-type move must draw the icebeam target particle and no aerialace one.
        host.run("mob zombie 2 0 8", "/fm use 1", "wait 45")
        assertTrue(host.logged("particle cobblemon:icebeam_target"))
        assertFalse(host.logged("aerialace"))

        // The log is cleared so the second check sees only Brave Bird's particles.
        host.log.clear()
        // Steve mounts a new Charizard, and with a cooldown of 0 its move is not refused.
        host.rideCharizard("bravebird:flying:special:120:15")
        host.run("/fm use 1", "wait 45")
        assertTrue(host.logged("particle cobblemon:aerialace_target"))
        assertFalse(host.logged("icebeam"))
    }
}
