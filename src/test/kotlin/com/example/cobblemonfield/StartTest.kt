/*
 * Checks how the config file is created, loaded and saved. A first start writes every field of
 * ConfigData, and edited values are loaded with out-of-range ones reset. Changes made inside a
 * batch reach the disk only once, when the batch ends.
 */
package com.example.cobblemonfield

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the first start writes every setting, and an edited file is used with bad values reset`() {
        // A null settings map writes no file, so the mod has to create one.
        val first = TestHost(settings = null)
        val written = JsonParser.parseString(first.configFile.readText()).asJsonObject.keySet()
        // The written keys must match ConfigData's declared fields one for one, 32 of them.
        assertEquals(FieldMoveConfig.ConfigData::class.java.declaredFields.map { it.name }.toSet(), written)
        assertEquals(32, written.size)
        first.server.stop()

        val edited = TestHost(mapOf("meleeRange" to 10.0, "speechEngine" to "whisper", "maxRange" to 999.0, "cooldownTicks" to -5))

        assertEquals(10.0, FieldMoveConfig.MELEE_RANGE.get())
        assertEquals("whisper", FieldMoveConfig.SPEECH_ENGINE.get())
        // maxRange 999 is read as 32.0 and cooldownTicks -5 as 40. Meanwhile meleeRange and
        // speechEngine keep their edited values.
        assertEquals(32.0, FieldMoveConfig.MAX_RANGE.get())
        assertEquals(40, FieldMoveConfig.COOLDOWN_TICKS.get())
        edited.server.stop()
    }

    @Test
    fun `a batch of changes is saved once, when it ends`() {
        val host = TestHost()
        val before = host.configFile.readText()

        FieldMoveConfig.batch {
            FieldMoveConfig.DAMAGE_MULTIPLIER.set(2.0)
            FieldMoveConfig.COOLDOWN_TICKS.set(10)
            // Inside the batch, the file still holds the text from before either set.
            assertEquals(before, host.configFile.readText())
        }

        val saved = JsonParser.parseString(host.configFile.readText()).asJsonObject
        assertTrue(saved["damageMultiplier"].asDouble == 2.0 && saved["cooldownTicks"].asInt == 10)
        host.server.stop()
    }
}
