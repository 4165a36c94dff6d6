/*
 * Holds the mod's tunable settings as live ConfigValue holders and keeps them in a pretty-printed
 * JSON file in the Fabric config directory. init finds or creates the file. load parses the file
 * into ConfigData, and applyFromData copies each field into its holder after range checks. save
 * runs the reverse path: updateData rebuilds ConfigData from the holders and the whole file is
 * rewritten. ConfigValue.set saves at once unless batch is running, so a batch of changes costs
 * one write. init must run first, because load and save do nothing until it sets configFile.
 */
package com.example.cobblemonfield

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import net.fabricmc.loader.api.FabricLoader

/**
 * Centralized configuration system for CobblemonField mod.
 * Provides comprehensive settings for fine-grained control over mod behavior.
 */
object FieldMoveConfig {
    
    // Core Combat Settings
    var DAMAGE_MULTIPLIER = ConfigValue(1.0, "damageMultiplier")
    /**
     * Measured in ticks. Loading accepts any value of zero or more and replaces negatives with 40.
     */
    var COOLDOWN_TICKS = ConfigValue(40, "cooldownTicks")
    var PP_COST_ENABLED = ConfigValue(true, "ppCostEnabled")
    var ALLOW_PHYSICAL = ConfigValue(true, "allowPhysical")
    var ALLOW_SPECIAL = ConfigValue(true, "allowSpecial")
    var ALLOW_STATUS = ConfigValue(true, "allowStatus")
    
    // Range and Targeting Settings
    var MAX_RANGE = ConfigValue(32.0, "maxRange")
    /**
     * Loading keeps meleeRange only within 1.0 to 32.0 inclusive and aoeRadius within 1.0 to 64.0.
     * maxRange, just above, is held to 1.0 to 256.0.
     */
    var MELEE_RANGE = ConfigValue(5.0, "meleeRange")
    var AOE_RADIUS = ConfigValue(8.0, "aoeRadius")
    /**
     * Only positivity is checked on load, so there is no upper bound on projectileSpeed.
     */
    var PROJECTILE_SPEED = ConfigValue(1.5, "projectileSpeed")
    
    // Entity Type Toggles
    var ALLOW_PVP_DAMAGE = ConfigValue(true, "allowPvpDamage")
    var ALLOW_MOB_DAMAGE = ConfigValue(true, "allowMobDamage")
    var ALLOW_ANIMAL_DAMAGE = ConfigValue(true, "allowAnimalDamage")
    var ALLOW_POKEMON_DAMAGE = ConfigValue(true, "allowPokemonDamage")
    
    // Advanced Combat Settings
    var CRITICAL_HIT_CHANCE = ConfigValue(0.0625, "criticalHitChance") // 6.25%
    /**
     * Loading accepts multipliers from 1.0 to 10.0. The chance above must lie in 0.0 to 1.0, and
     * 0.0625 equals 1/16.
     */
    var CRITICAL_HIT_MULTIPLIER = ConfigValue(1.5, "criticalHitMultiplier")
    var DAMAGE_FALLOFF_ENABLED = ConfigValue(true, "damageFalloffEnabled")
    var DAMAGE_FALLOFF_MIN = ConfigValue(0.7, "damageFalloffMin") // 0.0-1.0 multiplier
    
    // Particle Effects
    var PARTICLE_DENSITY = ConfigValue(1.0, "particleDensity") // 0.0-5.0 multiplier
    
    // User Interface Settings
    var SHOW_DAMAGE_NUMBERS = ConfigValue(true, "showDamageNumbers")
    var SHOW_MOVE_MESSAGES = ConfigValue(true, "showMoveMessages")
    var SHOW_ERROR_MESSAGES = ConfigValue(true, "showErrorMessages")
    
    // Dynamic Animation Settings
    var DYNAMIC_ANIMATIONS_ENABLED = ConfigValue(true, "dynamicAnimationsEnabled")
    var LUNGE_INTENSITY = ConfigValue(1.0, "lungeIntensity") // 0.0-3.0 multiplier
    var SIGNATURE_MOVE_EFFECTS = ConfigValue(true, "signatureMoveEffects")
    var IMPACT_PARTICLES_ENABLED = ConfigValue(true, "impactParticlesEnabled")
    var MOVEMENT_TRAILS_ENABLED = ConfigValue(true, "movementTrailsEnabled")
    
    // Action Effect Settings
    var ACTION_EFFECT_TIMEOUT_SECONDS = ConfigValue(10, "actionEffectTimeoutSeconds")
    
    // Voice Command Settings
    var VOICE_COMMANDS_ENABLED = ConfigValue(true, "voiceCommandsEnabled")
    /**
     * Loading copies speechEngine, voskServerUrl and whisperApiKey as they stand, with no checks.
     */
    var SPEECH_ENGINE = ConfigValue("vosk", "speechEngine")
    var VOSK_SERVER_URL = ConfigValue("http://localhost:2700", "voskServerUrl")
    var WHISPER_API_KEY = ConfigValue("your-openai-api-key-here", "whisperApiKey")
    
    // Data class for JSON serialization
    data class ConfigData(
        var damageMultiplier: Double = 1.0,
        var cooldownTicks: Int = 40,
        var ppCostEnabled: Boolean = true,
        var allowPhysical: Boolean = true,
        var allowSpecial: Boolean = true,
        var allowStatus: Boolean = true,
        var maxRange: Double = 32.0,
        var meleeRange: Double = 5.0,
        var aoeRadius: Double = 8.0,
        var projectileSpeed: Double = 1.5,
        var allowPvpDamage: Boolean = true,
        var allowMobDamage: Boolean = true,
        var allowAnimalDamage: Boolean = true,
        var allowPokemonDamage: Boolean = true,
        var criticalHitChance: Double = 0.0625,
        var criticalHitMultiplier: Double = 1.5,
        var damageFalloffEnabled: Boolean = true,
        var damageFalloffMin: Double = 0.7,
        var particleDensity: Double = 1.0,
        var showDamageNumbers: Boolean = true,
        var showMoveMessages: Boolean = true,
        var showErrorMessages: Boolean = true,
        var dynamicAnimationsEnabled: Boolean = true,
        var lungeIntensity: Double = 1.0,
        var signatureMoveEffects: Boolean = true,
        var impactParticlesEnabled: Boolean = true,
        var movementTrailsEnabled: Boolean = true,
        var actionEffectTimeoutSeconds: Int = 10,
        var voiceCommandsEnabled: Boolean = true,
        var speechEngine: String = "vosk",
        var voskServerUrl: String = "http://localhost:2700",
        var whisperApiKey: String = "your-openai-api-key-here"
    )
    
    /**
     * Wraps one setting so callers read and write it through get and set. Mapping to ConfigData is
     * written out by hand in updateData and applyFromData, so a new setting needs a holder here, a
     * field in ConfigData and a line in both methods.
     */
    class ConfigValue<T>(
        private var value: T,
        private val key: String
    ) {
        fun get(): T = value
        // Does no validation, so a value set here is kept and written as is; range checks only run
        // on the next load. Each call outside batch rewrites the whole file.
        fun set(newValue: T) {
            value = newValue
            if (!batchMode) save()
        }
        // Used by applyFromData. Going through set there would call save, and updateData would
        // rebuild configData from holders not yet updated, so every later field would be read back
        // as its old value instead of the file's.
        internal fun setWithoutSave(newValue: T) {
            value = newValue
        }
    }
    
    /**
     * Stays null if init never ran or could not create the config directory, and load and save
     * then silently do nothing.
     */
    private var configFile: File? = null
    /**
     * Snapshot mirroring the JSON file. load and updateData replace it wholesale; it is never
     * edited field by field.
     */
    private var configData = ConfigData()
    /**
     * Read by ConfigValue.set to skip saving. It is true only while batch runs its block.
     */
    private var batchMode = false
    /**
     * Pretty printing writes indented, multi-line JSON.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    
    fun init() {
        try {
            // Fabric's config folder. The settings file sits directly inside it as
            // cobblemonfield.json.
            val configDir = FabricLoader.getInstance().configDir.toFile()
            if (!configDir.exists()) {
                val created = configDir.mkdirs()
                if (!created) {
                    CobblemonFieldMod.LOGGER.error("Failed to create config directory: ${configDir.absolutePath}")
                    // Returning here leaves configFile null, so every later save or load is a
                    // no-op and the holders keep their declared defaults.
                    return
                }
            }
            
            configFile = File(configDir, "cobblemonfield.json")
            
            if (configFile!!.exists()) {
                // An existing file wins over the defaults. Nothing is written back here, so an
                // out-of-range value stays on disk even though memory holds the default.
                load()
                CobblemonFieldMod.LOGGER.info("Config loaded from ${configFile!!.name}")
            } else {
                // Ensure parent directories exist
                configFile!!.parentFile?.mkdirs()
                
                // createNewFile returns false if the file already exists by now. configFile stays
                // set, so later saves still try to write it.
                val created = configFile!!.createNewFile()
                if (created) {
                    // Writes the current holder values, which are the declared defaults unless
                    // something set them earlier.
                    save() // Create default config
                    CobblemonFieldMod.LOGGER.info("Default config created: ${configFile!!.name}")
                } else {
                    CobblemonFieldMod.LOGGER.error("Failed to create config file: ${configFile!!.absolutePath}")
                }
            }
        } catch (e: Exception) {
            // Any failure here is logged and swallowed, and the mod keeps running on whatever the
            // holders hold.
            CobblemonFieldMod.LOGGER.error("Failed to initialize config: ${e.message}", e)
        }
    }
    
    fun load() {
        try {
            configFile?.let { file ->
                if (file.exists()) {
                    // Gson returns null for an empty file, and the elvis turns that into defaults.
                    // Every ConfigData parameter has a default, so Kotlin emits a no-argument
                    // constructor, and keys missing from the JSON keep their default values.
                    FileReader(file).use { reader ->
                        configData = gson.fromJson(reader, ConfigData::class.java) ?: ConfigData()
                    }
                    // Must follow the read so the holders pick up the parsed values rather than
                    // the previous snapshot.
                    applyFromData()
                }
            }
        } catch (e: Exception) {
            // Malformed JSON lands here. All holders go back to defaults in memory, while the
            // broken file stays on disk until the next save overwrites it.
            CobblemonFieldMod.LOGGER.error("Failed to load config", e)
            // Use default values on failure
            configData = ConfigData()
            applyFromData()
        }
    }
    
    fun save() {
        try {
            // Refreshes configData from the holders first, so the written file reflects live
            // values rather than the last load.
            updateData()
            configFile?.let { file ->
                // Ensure parent directory exists
                file.parentFile?.mkdirs()
                
                // FileWriter truncates the file, so the JSON replaces the old content entirely.
                // use closes the writer even when serialization throws.
                FileWriter(file).use { writer ->
                    gson.toJson(configData, writer)
                }
            }
        } catch (e: Exception) {
            CobblemonFieldMod.LOGGER.error("Failed to save config", e)
        }
    }
    
    /**
     * Each numeric field is checked against a rule and, if it fails, replaced by its declared
     * default rather than clamped: maxRange 300.0 becomes 32.0, not 256.0. Booleans and strings
     * pass through unchanged.
     */
    private fun applyFromData() {
        // Core Combat Settings with validation
        DAMAGE_MULTIPLIER.setWithoutSave(validatePositive(configData.damageMultiplier, 1.0, "damageMultiplier"))
        COOLDOWN_TICKS.setWithoutSave(validateMin(configData.cooldownTicks, 0, 40, "cooldownTicks"))
        PP_COST_ENABLED.setWithoutSave(configData.ppCostEnabled)
        ALLOW_PHYSICAL.setWithoutSave(configData.allowPhysical)
        ALLOW_SPECIAL.setWithoutSave(configData.allowSpecial)
        ALLOW_STATUS.setWithoutSave(configData.allowStatus)
        
        // Range and Targeting Settings with validation
        MAX_RANGE.setWithoutSave(validateRange(configData.maxRange, 1.0, 256.0, 32.0, "maxRange"))
        MELEE_RANGE.setWithoutSave(validateRange(configData.meleeRange, 1.0, 32.0, 5.0, "meleeRange"))
        AOE_RADIUS.setWithoutSave(validateRange(configData.aoeRadius, 1.0, 64.0, 8.0, "aoeRadius"))
        PROJECTILE_SPEED.setWithoutSave(validatePositive(configData.projectileSpeed, 1.5, "projectileSpeed"))
        
        // Entity Type Toggles
        ALLOW_PVP_DAMAGE.setWithoutSave(configData.allowPvpDamage)
        ALLOW_MOB_DAMAGE.setWithoutSave(configData.allowMobDamage)
        ALLOW_ANIMAL_DAMAGE.setWithoutSave(configData.allowAnimalDamage)
        ALLOW_POKEMON_DAMAGE.setWithoutSave(configData.allowPokemonDamage)
        
        // Advanced Combat Settings with validation
        CRITICAL_HIT_CHANCE.setWithoutSave(validateRange(configData.criticalHitChance, 0.0, 1.0, 0.0625, "criticalHitChance"))
        CRITICAL_HIT_MULTIPLIER.setWithoutSave(validateRange(configData.criticalHitMultiplier, 1.0, 10.0, 1.5, "criticalHitMultiplier"))
        DAMAGE_FALLOFF_ENABLED.setWithoutSave(configData.damageFalloffEnabled)
        DAMAGE_FALLOFF_MIN.setWithoutSave(validateRange(configData.damageFalloffMin, 0.0, 1.0, 0.7, "damageFalloffMin"))
        
        // Particle Effects with validation
        PARTICLE_DENSITY.setWithoutSave(validateRange(configData.particleDensity, 0.0, 5.0, 1.0, "particleDensity"))
        
        // User Interface Settings
        SHOW_DAMAGE_NUMBERS.setWithoutSave(configData.showDamageNumbers)
        SHOW_MOVE_MESSAGES.setWithoutSave(configData.showMoveMessages)
        SHOW_ERROR_MESSAGES.setWithoutSave(configData.showErrorMessages)
        
        // Dynamic Animation Settings with validation
        DYNAMIC_ANIMATIONS_ENABLED.setWithoutSave(configData.dynamicAnimationsEnabled)
        LUNGE_INTENSITY.setWithoutSave(validateRange(configData.lungeIntensity, 0.0, 3.0, 1.0, "lungeIntensity"))
        SIGNATURE_MOVE_EFFECTS.setWithoutSave(configData.signatureMoveEffects)
        IMPACT_PARTICLES_ENABLED.setWithoutSave(configData.impactParticlesEnabled)
        MOVEMENT_TRAILS_ENABLED.setWithoutSave(configData.movementTrailsEnabled)
        
        // Action Effect Settings with validation
        ACTION_EFFECT_TIMEOUT_SECONDS.setWithoutSave(validateRange(configData.actionEffectTimeoutSeconds, 1, 60, 10, "actionEffectTimeoutSeconds"))
        
        // Voice Command Settings
        VOICE_COMMANDS_ENABLED.setWithoutSave(configData.voiceCommandsEnabled)
        SPEECH_ENGINE.setWithoutSave(configData.speechEngine)
        VOSK_SERVER_URL.setWithoutSave(configData.voskServerUrl)
        WHISPER_API_KEY.setWithoutSave(configData.whisperApiKey)
    }
    
    /**
     * Strictly greater than zero, so 0.0 or a negative damageMultiplier falls back to 1.0. NaN
     * also fails the comparison and takes the default.
     */
    private fun validatePositive(value: Double, default: Double, name: String): Double {
        return if (value > 0) value else {
            CobblemonFieldMod.LOGGER.warn("Config '$name' must be positive, using default: $default")
            default
        }
    }
    
    /**
     * Inclusive lower bound with no upper limit: cooldownTicks 0 is kept and -5 becomes 40.
     */
    private fun validateMin(value: Int, min: Int, default: Int, name: String): Int {
        return if (value >= min) value else {
            CobblemonFieldMod.LOGGER.warn("Config '$name' must be >= $min, using default: $default")
            default
        }
    }
    
    /**
     * Bounds are inclusive, and NaN lies in no range, so it takes the default. Example:
     * criticalHitChance 1.0 is kept, while 1.2 becomes 0.0625.
     */
    private fun validateRange(value: Double, min: Double, max: Double, default: Double, name: String): Double {
        return if (value in min..max) value else {
            CobblemonFieldMod.LOGGER.warn("Config '$name' must be between $min and $max, using default: $default")
            default
        }
    }
    
    /**
     * Int overload used for actionEffectTimeoutSeconds: 60 is kept, while 0 or 61 becomes 10.
     */
    private fun validateRange(value: Int, min: Int, max: Int, default: Int, name: String): Int {
        return if (value in min..max) value else {
            CobblemonFieldMod.LOGGER.warn("Config '$name' must be between $min and $max, using default: $default")
            default
        }
    }
    
    private fun updateData() {
        // Builds a fresh ConfigData instead of changing the old one, listing every holder so the
        // file holds the complete set of keys.
        configData = ConfigData(
            // Core Combat Settings
            damageMultiplier = DAMAGE_MULTIPLIER.get(),
            cooldownTicks = COOLDOWN_TICKS.get(),
            ppCostEnabled = PP_COST_ENABLED.get(),
            allowPhysical = ALLOW_PHYSICAL.get(),
            allowSpecial = ALLOW_SPECIAL.get(),
            allowStatus = ALLOW_STATUS.get(),
            
            // Range and Targeting Settings
            maxRange = MAX_RANGE.get(),
            meleeRange = MELEE_RANGE.get(),
            aoeRadius = AOE_RADIUS.get(),
            projectileSpeed = PROJECTILE_SPEED.get(),
            
            // Entity Type Toggles
            allowPvpDamage = ALLOW_PVP_DAMAGE.get(),
            allowMobDamage = ALLOW_MOB_DAMAGE.get(),
            allowAnimalDamage = ALLOW_ANIMAL_DAMAGE.get(),
            allowPokemonDamage = ALLOW_POKEMON_DAMAGE.get(),
            
            // Advanced Combat Settings
            criticalHitChance = CRITICAL_HIT_CHANCE.get(),
            criticalHitMultiplier = CRITICAL_HIT_MULTIPLIER.get(),
            damageFalloffEnabled = DAMAGE_FALLOFF_ENABLED.get(),
            damageFalloffMin = DAMAGE_FALLOFF_MIN.get(),
            
            // Particle Effects
            particleDensity = PARTICLE_DENSITY.get(),
            
            // User Interface Settings
            showDamageNumbers = SHOW_DAMAGE_NUMBERS.get(),
            showMoveMessages = SHOW_MOVE_MESSAGES.get(),
            showErrorMessages = SHOW_ERROR_MESSAGES.get(),
            
            // Dynamic Animation Settings
            dynamicAnimationsEnabled = DYNAMIC_ANIMATIONS_ENABLED.get(),
            lungeIntensity = LUNGE_INTENSITY.get(),
            signatureMoveEffects = SIGNATURE_MOVE_EFFECTS.get(),
            impactParticlesEnabled = IMPACT_PARTICLES_ENABLED.get(),
            movementTrailsEnabled = MOVEMENT_TRAILS_ENABLED.get(),
            
            // Action Effect Settings
            actionEffectTimeoutSeconds = ACTION_EFFECT_TIMEOUT_SECONDS.get(),
            
            // Voice Command Settings
            voiceCommandsEnabled = VOICE_COMMANDS_ENABLED.get(),
            speechEngine = SPEECH_ENGINE.get(),
            voskServerUrl = VOSK_SERVER_URL.get(),
            whisperApiKey = WHISPER_API_KEY.get()
        )
    }
    
    /**
     * Suppresses the per-call save in ConfigValue.set while block runs, then writes once.
     */
    fun batch(block: () -> Unit) {
        batchMode = true
        try {
            block()
        } finally {
            // The finally clause clears the flag and saves even if block throws, so changes made
            // before the exception are still written.
            batchMode = false
            save()
        }
    }
}
