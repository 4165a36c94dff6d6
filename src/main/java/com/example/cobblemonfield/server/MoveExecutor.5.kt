package com.example.cobblemonfield.server

import com.cobblemon.mod.common.CobblemonNetwork
import com.cobblemon.mod.common.CobblemonSounds
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.categories.DamageCategories
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import kotlin.random.Random
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3414
import net.minecraft.class_3419
import net.minecraft.class_3738
import net.minecraft.class_7924
import net.minecraft.server.MinecraftServer

/**
 * Each effect helper catches Throwable and logs at debug level, so a missing sound, particle or
 * animation never stops the move from running.
 */
object MoveExecutor {
    private fun playPokemonCry(pokemonEntity: PokemonEntity, level: class_3218) {
        try {
            pokemonEntity.cry()
        } catch (e: Throwable) {
            // A failed cry is only logged; the caller carries on.
            CobblemonFieldMod.LOGGER.debug("Could not play cry: ${e.message}")
        }
    }

    /**
     * Play move-specific sounds from Cobblemon.
     */
    private fun playMoveSound(level: class_3218, pos: class_243, move: Move, isActor: Boolean) {
        // The ids below are tried in order and the first one found in the sound registry is the
        // only one played.
        val moveId = normalizeMoveName(move.name)
        val typeName = move.type.name.lowercase()
        val suffix = if (isActor) "actor" else "target"

        // Try move-specific sounds first, then type-based sounds
        val soundIds = mutableListOf<class_2960>()

        // Move-specific: e.g., cobblemon:move.dragon_dance.actor
        soundIds.add(cobblemonResource("move.$moveId.$suffix"))
        // Numbered variants are tried only after the plain move id is not registered.
        soundIds.add(cobblemonResource("move.$moveId.${suffix}_1"))
        soundIds.add(cobblemonResource("move.$moveId.${suffix}_2"))

        // Type-based impact sounds: e.g., cobblemon:impact.dragon
        soundIds.add(cobblemonResource("impact.$typeName"))
        // "impact.normal" is the last registry candidate, so any type whose own impact sound is
        // missing still gets a generic one.
        soundIds.add(cobblemonResource("impact.normal"))

        for (soundId in soundIds) {
            try {
                // A lookup failure only skips this id; the loop moves on to the next candidate.
                val soundRegistry = level.method_30349().method_30530(class_7924.field_41225)
                val soundEvent: class_3414? = soundRegistry.method_10223(soundId)
                if (soundEvent != null) {
                    // Volume is 1 and pitch falls in [0.9, 1.1); for example, a random value of
                    // 0.5 gives pitch 1.0.
                    level.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, soundEvent, class_3419.field_15251, 1f, 0.9f + Random.nextFloat() * 0.2f)
                    CobblemonFieldMod.LOGGER.debug("Played Cobblemon sound: $soundId")
                    // Returning here keeps a later, less specific id from also playing.
                    return
                }
            } catch (e: Throwable) {
                // Sound not found, try next
                CobblemonFieldMod.LOGGER.debug("Sound not found: $soundId")
            }
        }

        // Fallback: play impact sound from Cobblemon's CobblemonSounds object
        try {
            // This point is reached only when none of the five registry ids resolved.
            val fallbackSound = getTypeImpactSound(typeName)
            if (fallbackSound != null) {
                level.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, fallbackSound, class_3419.field_15251, 1f, 0.9f + Random.nextFloat() * 0.2f)
                CobblemonFieldMod.LOGGER.debug("Played type impact sound for: $typeName")
            }
        } catch (e: Throwable) {
            CobblemonFieldMod.LOGGER.debug("Could not play impact sound: ${e.message}")
        }
    }

    /**
     * Get impact sound for a given type name using Cobblemon's built-in sounds.
     */
    private fun getTypeImpactSound(typeName: String): class_3414? {
        return try {
            // Types with no entry, including any future ones, map to the normal impact. Null is
            // returned only if reading the sound throws.
            when (typeName) {
                "dragon" -> CobblemonSounds.IMPACT_DRAGON
                "electric" -> CobblemonSounds.IMPACT_ELECTRIC
                "fire" -> CobblemonSounds.IMPACT_FIRE
                "water" -> CobblemonSounds.IMPACT_WATER
                "grass" -> CobblemonSounds.IMPACT_GRASS
                "ice" -> CobblemonSounds.IMPACT_ICE
                "fighting" -> CobblemonSounds.IMPACT_FIGHTING
                "poison" -> CobblemonSounds.IMPACT_POISON
                "ground" -> CobblemonSounds.IMPACT_GROUND
                "flying" -> CobblemonSounds.IMPACT_FLYING
                "psychic" -> CobblemonSounds.IMPACT_PSYCHIC
                "bug" -> CobblemonSounds.IMPACT_BUG
                "rock" -> CobblemonSounds.IMPACT_ROCK
                "ghost" -> CobblemonSounds.IMPACT_GHOST
                "dark" -> CobblemonSounds.IMPACT_DARK
                "steel" -> CobblemonSounds.IMPACT_STEEL
                "fairy" -> CobblemonSounds.IMPACT_FAIRY
                "normal" -> CobblemonSounds.IMPACT_NORMAL
                else -> CobblemonSounds.IMPACT_NORMAL
            }
        } catch (e: Throwable) {
            CobblemonFieldMod.LOGGER.debug("Impact sound not available for type: $typeName")
            null
        }
    }

    /**
     * Plays a Pokemon animation (e.g. physical, special, status) for nearby players.
     */
    private fun playPokemonAnimation(pokemonEntity: PokemonEntity, vararg animations: String) {
        try {
            val level = pokemonEntity.method_37908()
            if (level is class_3218) {
                // One packet is built and sent to every matching player.
                val packet = PlayPosableAnimationPacket(pokemonEntity.method_5628(), animations.toSet(), emptyList())
                val nearbyPlayers = level.method_8390(
                    class_3222::class.java,
                    class_238.method_30048(pokemonEntity.method_19538(), 48.0, 48.0, 48.0)
                ) { player -> player.method_5805() }
                for (player in nearbyPlayers) {
                    // Players for whom canSendParticle is false get no animation packet.
                    if (canSendParticle(player)) {
                        CobblemonNetwork.sendPacket(player, packet)
                    }
                }
            }
        } catch (e: Throwable) {
            // Only the exception class name is logged, not its message.
            CobblemonFieldMod.LOGGER.debug("Could not play animation (Cobblemon version compatibility): ${e.javaClass.simpleName}")
        }
    }

    /**
     * Spawns trailing particles behind/around the user during an aerial attack.
     */
    private fun spawnAerialTrailParticles(pokemonEntity: PokemonEntity, move: Move, level: class_3218) {
        val currentPos = pokemonEntity.method_19538()
        val velocity = pokemonEntity.method_18798()
        val speed = velocity.method_1033()

        // Below a speed of 0.15 there is no trail. This also skips building a direction from a
        // near-zero velocity.
        if (speed < 0.15) return
        // The -1.0 factor points the offsets against the direction of motion.
        val direction = velocity.method_1029().method_1021(-1.0)

        // Spawn at 2 trailing positions
        val trailDepths = listOf(0.5, 1.0)
        val particles = getRealAerialTrailParticles(move)

        for (distance in trailDepths) {
            // The trail sits 0.5 and then 1.0 along the reversed direction from the current
            // position.
            val trailPos = currentPos.method_1019(direction.method_1021(distance))
            spawnBestParticle(level, trailPos, particles, move)
        }

        // Attach actor particles to the Pokemon's root locator
        val moveName = normalizeMoveName(move.name)
        // Root-locator particles are attached only for moves that pass hasSafeActorParticles.
        if (hasSafeActorParticles(moveName)) {
            // The list runs from the most specific entry to the generic quick-attack effects.
            val actorParticles = listOf(
                cobblemonResource("${moveName}_actor"),
                cobblemonResource("${moveName}_actorjump"),
                cobblemonResource("${moveName}_actorjumpline"),
                cobblemonResource("quickattack_dashlines"),
                cobblemonResource("quickattack_dust")
            )
            spawnBestEntityParticle(pokemonEntity, actorParticles, listOf("root"))
        }
    }

    /**
     * Maps move types to the Cobblemon particles used for aerial trails.
     */
    private fun getRealAerialTrailParticles(move: Move): List<class_2960> {
        val moveId = normalizeMoveName(move.name)
        val typeName = move.type.name.lowercase()

        // The order is move-specific ids, then ids for the move's type, then two generic dash
        // lines. The list is never empty.
        val particles = mutableListOf<class_2960>()

        // ── Move-specific actor particles ──
        particles.add(cobblemonResource("${moveId}_actor"))
        particles.add(cobblemonResource("${moveId}_actorjump"))
        particles.add(cobblemonResource("${moveId}_actorjumpline"))
        particles.add(cobblemonResource("${moveId}_actorland"))
        // trailing effects
        particles.add(cobblemonResource("${moveId}_actortrail"))
        particles.add(cobblemonResource("${moveId}_dashlines"))

        // ── Type-generic airborne particles ──
        when (typeName) {
            "flying" -> {
                particles.add(cobblemonResource("aerialace_actorjump"))
                particles.add(cobblemonResource("aerialace_actorjumpline"))
                particles.add(cobblemonResource("aerialace_actorland"))
                particles.add(cobblemonResource("impact_flying"))
            }
            "normal" -> {
                particles.add(cobblemonResource("quickattack_dashlines"))
                particles.add(cobblemonResource("quickattack_dust"))
                particles.add(cobblemonResource("bodyslam_actor_dust"))
                // For normal moves, doubleteam_dashlines and quickattack_dashlines also appear in
                // the generic tail, so they are listed twice.
                particles.add(cobblemonResource("doubleteam_dashlines"))
            }
            "dragon" -> {
                particles.add(cobblemonResource("dragonclaw_aura"))
            }
            "fire" -> {
                particles.add(cobblemonResource("flamewheel_actorboost"))
                particles.add(cobblemonResource("flamecharge_actor"))
                particles.add(cobblemonResource("ember_fire"))
                particles.add(cobblemonResource("ember_firesparks"))
            }
            "water" -> {
                particles.add(cobblemonResource("bubble_actorspray"))
                particles.add(cobblemonResource("waterpulse_actor"))
            }
            "ground" -> {
                particles.add(cobblemonResource("bulldoze_actorquake"))
                particles.add(cobblemonResource("bulldoze_actorspark"))
            }
            "electric" -> {
                particles.add(cobblemonResource("thunderbolt_actorbolts"))
                particles.add(cobblemonResource("thunderbolt_actorsparks"))
            }
            "psychic" -> {
                particles.add(cobblemonResource("psybeam_actor"))
                particles.add(cobblemonResource("confusion_actor"))
            }
            "poison" -> {
                particles.add(cobblemonResource("acidspray_actortrail"))
                particles.add(cobblemonResource("sludge_actor"))
            }
            "fighting" -> {
                particles.add(cobblemonResource("closecombat_actor"))
                particles.add(cobblemonResource("closecombat_dashlines"))
            }
            "ice" -> {
                particles.add(cobblemonResource("icebeam_actorfrost"))
                particles.add(cobblemonResource("icebeam_actorspray"))
                particles.add(cobblemonResource("frostbreath_actor"))
            }
            "dark" -> {
                particles.add(cobblemonResource("pursuit_target"))
                particles.add(cobblemonResource("nastyplot_actorcloud"))
            }
            "bug" -> particles.add(cobblemonResource("stringshot_actor"))
            "rock" -> particles.add(cobblemonResource("rockthrow_actor"))
            "fairy" -> particles.add(cobblemonResource("cherry_leaves"))
            "ghost" -> particles.add(cobblemonResource("shadowball_actorblob"))
            "grass" -> {
                particles.add(cobblemonResource("absorb_actortrail"))
                particles.add(cobblemonResource("razorleaf_actor"))
            }
            "steel" -> {
                particles.add(cobblemonResource("bulletpunch_target"))
                particles.add(cobblemonResource("metal_sparks"))
            }
        }

        // These two are appended for every type, including types with no branch above.
        particles.add(cobblemonResource("doubleteam_dashlines"))
        particles.add(cobblemonResource("quickattack_dashlines"))
        return particles
    }

    /**
     * Returns the Cobblemon animation name for the move's damage category.
     */
    private fun getMoveAnimations(move: Move, pokemonEntity: PokemonEntity): Array<String> {
        val archetype = when (move.damageCategory) {
            DamageCategories.PHYSICAL -> "physical"
            DamageCategories.SPECIAL -> "special"
            DamageCategories.STATUS -> "status"
            else -> "cry"
        }
        // The result always holds exactly one animation name.
        return arrayOf(archetype)
    }

    /** Schedule work after [delayTicks] server ticks on the main thread. */
    private fun scheduleDelayed(
        server: MinecraftServer,
        delayTicks: Int,
        runnable: () -> Unit,
    ) {
        // Zero or a negative delay runs the task inline on the caller's thread. It is not wrapped
        // in try/catch, so exceptions reach the caller.
        if (delayTicks <= 0) {
            runnable()
            return
        }
        // The target tick is computed once the task is running on the server thread; for example,
        // at tick 1000 a delay of 20 gives 1020.
        server.execute {
            val initialTick = server.method_3780() + delayTicks
            scheduleAtTick(server, initialTick, runnable)
        }
    }

    private fun scheduleAtTick(server: MinecraftServer, targetTick: Int, runnable: () -> Unit) {
        // A target tick already reached or passed runs at once instead of being queued.
        val delta = targetTick - server.method_3780()
        if (delta <= 0) {
            try { runnable() } catch (e: Throwable) { CobblemonFieldMod.LOGGER.debug("Scheduled task error: ${e.message}") }
            return
        }
        // The task is queued with its target tick. Errors inside it are logged so they do not
        // escape into the server's task loop.
        server.method_18858(class_3738(targetTick) {
            try { runnable() } catch (e: Throwable) { CobblemonFieldMod.LOGGER.debug("Scheduled task error: ${e.message}") }
        })
    }

}
