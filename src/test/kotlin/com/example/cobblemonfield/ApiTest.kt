package com.example.cobblemonfield

import com.example.cobblemonfield.api.CobblemonFieldAPI
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApiTest {
    private val host = TestHost()

    @AfterEach
    fun stop() = host.server.stop()

    @Test
    fun `remaining cooldown is told in ticks`() {
        host.rideCharizard(FLAMETHROWER)
        host.run("/fm use 1")

        val remaining = CobblemonFieldAPI.getRemainingCooldown(host.steve.method_5667())

        assertTrue(remaining in 1..40, "remaining $remaining")
    }
}
