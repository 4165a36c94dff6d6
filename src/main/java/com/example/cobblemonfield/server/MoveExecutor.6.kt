package com.example.cobblemonfield.server

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.categories.DamageCategories
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import net.minecraft.class_1309
import net.minecraft.class_238
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Tick timeline of one use: cry at 2, actor effects at 12 (physical), 16 (special) or 24 (status),
 * hit at 23, 30 or 24.
 */
object MoveExecutor {
    // Enum to track detailed movement state
    private enum class MovementState {
        GROUNDED,
        FLYING,
        HOVERING,
        SWIMMING,
        FLOATING
    }

    /**
     * Executes a Pokemon's field move with multi-phase visual effects and damage application.
     */
    fun execute(
        player: class_3222,
        pokemon: Pokemon,
        move: Move,
        pokemonEntity: PokemonEntity,
        onSuccess: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
        clickedTarget: class_1309? = null
    ): Boolean {
        // Returning false here runs neither callback, so callers must handle the return value as
        // well as the callbacks.
        val level = player.method_37908() as? class_3218 ?: run {
            CobblemonFieldMod.LOGGER.debug("Player level is not ServerLevel, cannot execute move")
            return false
        }
        
        val server = level.method_8503()
        val pokemonName = pokemon.species.name
        val moveName = normalizeMoveName(move.name)
        val movementState = getMovementState(pokemonEntity)
        val isInAir = movementState == MovementState.FLYING || movementState == MovementState.HOVERING

        CobblemonFieldMod.LOGGER.debug("Executing field move: ${move.displayName.string} by $pokemonName (state: $movementState)")

        val maxRange = FieldMoveConfig.MAX_RANGE.get()
        val potentialTargets = findTargetsInDirection(pokemonEntity, player, level, maxRange, clickedTarget)
        // The target is fixed now for the approach only. The delayed steps search again from
        // wherever the Pokemon ends up.
        val primaryTarget = resolveTarget(clickedTarget, potentialTargets)
        
        // Face the Pokemon toward the potential targets
        facePokemonTowardTarget(pokemonEntity, player, clickedTarget, potentialTargets)

        // Start moving toward the target
        val isOffensive = move.damageCategory == DamageCategories.SPECIAL || move.damageCategory == DamageCategories.PHYSICAL
        if (primaryTarget != null) {
            // Physical moves close to 2.5 blocks. Every other category, status included, stops at
            // 8.0.
            val approachDist = if (move.damageCategory == DamageCategories.PHYSICAL) 2.5 else 8.0
            movePokemonTowardTarget(pokemonEntity, primaryTarget, approachDist)
        }
        
        // 1. Pre-Delay (2 ticks) - Play cry sound
        scheduleDelayed(server, 2) {
            if (!pokemonEntity.method_5805()) return@scheduleDelayed
            playPokemonCry(pokemonEntity, level)
        }

        // 2. Actor Effects (Particles, Sound, Animation)
        val actorDelay = when {
            isOffensive && move.damageCategory == DamageCategories.PHYSICAL -> 12
            isOffensive -> 16 // 0.8s for special moves
            else -> 24 // 1.2s for status moves
        }
        
        // Play animation alongside the charge effects
        val animations = getMoveAnimations(move, pokemonEntity)
        // Animations start at once, not with the delayed actor effects, so they run through the
        // charge-up.
        playPokemonAnimation(pokemonEntity, *animations)
        
        // Read before scheduling so the delayed block uses the shiny state from the moment of use.
        val isShiny = pokemon.shiny
        scheduleDelayed(server, actorDelay) {
            if (!pokemonEntity.method_5805()) return@scheduleDelayed
            
            val actorPos = pokemonEntity.method_19538()
            
            // Play move sound
            playMoveSound(level, actorPos, move, true)
            
            // Spawn visual particles if safe
            if (hasSafeActorParticles(moveName)) {
                val actorParticles = getCobblemonMoveParticles(move, isActor = true)
                val particleLocators = getOptimalParticleLocators(pokemonEntity, move)
                spawnBestEntityParticle(pokemonEntity, actorParticles, particleLocators)
            }

            // Add shiny particles if applicable
            if (isShiny) {
                val pokemonPos = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_17682() / 2.0, 0.0)
                val shinyParticles = listOf(
                    cobblemonResource("shiny_ring"),
                    cobblemonResource("shiny_ring2"),
                    cobblemonResource("shiny_ring3"),
                    cobblemonResource("shiny_glimmer"),
                    cobblemonResource("ambient_shiny_sparkle"),
                    cobblemonResource("shiny_sparkle_ambient_wild"),
                    cobblemonResource("evo_sparkle")
                )
                spawnBestParticle(level, pokemonPos, shinyParticles)
            }
            
            // Spawn aerial trail particles if applicable
            if (isInAir && FieldMoveConfig.MOVEMENT_TRAILS_ENABLED.get()) {
                spawnAerialTrailParticles(pokemonEntity, move, level)
            }
        }

        // A true result only means the hit was scheduled. Whether it landed is reported later
        // through onSuccess or onFailure.
        return when (move.damageCategory) {
            DamageCategories.SPECIAL -> executeRangedMoveDelayed(player, pokemon, move, pokemonEntity, level, server, false, onSuccess, onFailure, clickedTarget)
            DamageCategories.PHYSICAL -> executeMeleeMoveDelayed(player, pokemon, move, pokemonEntity, level, server, false, onSuccess, onFailure, clickedTarget)
            DamageCategories.STATUS -> executeStatusMoveDelayed(player, pokemon, move, pokemonEntity, level, server, false, onSuccess, onFailure)
            else -> false
        }
    }

    private fun findTargetsInDirection(
        pokemonEntity: PokemonEntity,
        player: class_3222,
        level: class_3218,
        maxRange: Double,
        clickedTarget: class_1309? = null
    ): List<class_1309> {
        // If a valid target was clicked, put it first
        if (clickedTarget != null && clickedTarget.method_5805() && isValidTarget(clickedTarget, player, pokemonEntity)) {
            val targets = mutableListOf(clickedTarget)
            // Horizontal extent is twice the vertical one. With maxRange 10 the call receives 20,
            // 10 and 20.
            val searchBox = class_238.method_30048(pokemonEntity.method_19538(), maxRange * 2, maxRange, maxRange * 2)
            val potentialTargets = level.method_8333(pokemonEntity, searchBox) { entity ->
                entity is class_1309 && 
                entity != clickedTarget && 
                isValidTarget(entity, player, pokemonEntity)
            }.filterIsInstance<class_1309>().sortedBy { it.method_5739(pokemonEntity) }
            
            // The clicked target stays at the head even when nearer entities exist. Only the rest
            // are ordered by method_5739.
            targets.addAll(potentialTargets)
            return targets
        }

        // Otherwise search the area around the Pokemon
        val pokemonPos = pokemonEntity.method_19538()
        val searchBox = class_238.method_30048(pokemonPos, maxRange * 2, maxRange, maxRange * 2)

        val potentialTargets = level.method_8333(pokemonEntity, searchBox) { entity ->
            entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
        }.filterIsInstance<class_1309>()

        return potentialTargets.sortedBy { it.method_5739(pokemonEntity) }
    }

    private fun executeRangedMoveDelayed(player: class_3222, pokemon: Pokemon, move: Move, pokemonEntity: PokemonEntity, level: class_3218, server: MinecraftServer, actionEffectUsed: Boolean, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null, clickedTarget: class_1309? = null): Boolean {
        // Fires 14 ticks after the special actor effects at tick 16.
        scheduleDelayed(server, 30) { // 1.5 seconds
            if (pokemonEntity.method_5805() && player.method_5805()) {
                stopPokemonNavigation(pokemonEntity)
                
                // Re-evaluate targets based on current position before firing
                val execTargets = findTargetsInDirection(pokemonEntity, player, level, FieldMoveConfig.MAX_RANGE.get(), clickedTarget)
                facePokemonTowardTarget(pokemonEntity, player, clickedTarget, execTargets)
                
                executeRangedMoveInternal(player, pokemon, move, pokemonEntity, level, actionEffectUsed, clickedTarget)
                // onSuccess runs right after the internal call, whatever that call did.
                onSuccess?.invoke()
            } else onFailure?.invoke()
        }
        return true
    }

    private fun executeMeleeMoveDelayed(player: class_3222, pokemon: Pokemon, move: Move, pokemonEntity: PokemonEntity, level: class_3218, server: MinecraftServer, actionEffectUsed: Boolean, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null, clickedTarget: class_1309? = null): Boolean {
        // Strikes 11 ticks after the physical actor effects at tick 12.
        scheduleDelayed(server, 23) { // 1.15 seconds
            if (pokemonEntity.method_5805() && player.method_5805()) {
                stopPokemonNavigation(pokemonEntity)
                
                // Re-evaluate targets based on current position before striking
                val execTargets = findTargetsInDirection(pokemonEntity, player, level, FieldMoveConfig.MELEE_RANGE.get(), clickedTarget)
                facePokemonTowardTarget(pokemonEntity, player, clickedTarget, execTargets)
                
                executeMeleeMoveInternal(player, pokemon, move, pokemonEntity, level, actionEffectUsed, clickedTarget)
                onSuccess?.invoke()
            } else onFailure?.invoke()
        }
        return true
    }

    private fun executeStatusMoveDelayed(player: class_3222, pokemon: Pokemon, move: Move, pokemonEntity: PokemonEntity, level: class_3218, server: MinecraftServer, actionEffectUsed: Boolean, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null): Boolean {
        // Same tick as the status actor effects. The hit is not given clickedTarget.
        scheduleDelayed(server, 24) {
            if (pokemonEntity.method_5805() && player.method_5805()) {
            // Status moves don't stop navigation or re-aim
                executeStatusMoveInternal(player, pokemon, move, pokemonEntity, level, actionEffectUsed)
            onSuccess?.invoke()
            } else onFailure?.invoke()
        }
        return true
    }

}
