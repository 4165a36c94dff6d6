package com.example.cobblemonfield

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoveUseTest {
    private var host = TestHost()

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `ranged falloff goes down to the configured minimum`() {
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
        host = TestHost(mapOf("cooldownTicks" to 0))
        host.rideCharizard("icebeam:ice:special:90:10")
        host.run("mob zombie 2 0 8", "/fm use 1", "wait 45")
        assertTrue(host.logged("particle cobblemon:icebeam_target"))
        assertFalse(host.logged("aerialace"))

        host.log.clear()
        host.rideCharizard("bravebird:flying:special:120:15")
        host.run("/fm use 1", "wait 45")
        assertTrue(host.logged("particle cobblemon:aerialace_target"))
        assertFalse(host.logged("icebeam"))
    }
}
