package com.example.cobblemonfield.server

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1309
import net.minecraft.class_2338
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222

/**
 * Executor per le mosse dei Pokemon
 * Integrato con animazioni e particelle Cobblemon
 */
object MoveExecutor {

    // Cache delle particelle proiettile per nome mossa
    private val projectileParticleCache = ConcurrentHashMap<String, List<class_2960>>()

    /**
     * Aim is resolved in three tiers: the clicked living target, else the nearest visible
     * non-player living entity within MAX_RANGE, else the Pokemon's own look direction. A ray is
     * then stepped in half-block increments up to MAX_RANGE blocks.
     */
    private fun executeRangedMoveInternal(
        player: class_3222,
        pokemon: Pokemon,
        move: Move,
        pokemonEntity: PokemonEntity,
        level: class_3218,
        actionEffectUsed: Boolean,
        clickedTarget: class_1309? = null
    ) {
        // Trova il bersaglio
        val lookDir: class_243
        
        // A clicked target that fails method_5805 falls through to the nearest-target search
        // instead of being aimed at.
        if (clickedTarget != null && clickedTarget.method_5805()) {
            // Bersaglio cliccato: prendi la direzione esatta verso di esso
            val targetCenter = clickedTarget.method_19538().method_1031(0.0, clickedTarget.method_17682() / 2.0, 0.0)
            // The aim runs from the Pokemon's eye height to the middle of the target's height, so
            // tall and short targets both lie on the ray.
            val pokemonEye = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0)
            lookDir = targetCenter.method_1020(pokemonEye).method_1029()
        } else {
            // Nessun target specifico cliccato (es. mossa a raggio fisso nel vuoto).
            // Fallback: cerca il bersaglio piu vicino
            val searchBox = class_238.method_30048(
                pokemonEntity.method_19538(),
                FieldMoveConfig.MAX_RANGE.get().toDouble() * 2,
                FieldMoveConfig.MAX_RANGE.get().toDouble(),
                FieldMoveConfig.MAX_RANGE.get().toDouble() * 2
            )

            // The box is only a coarse pre-filter. Its corners reach farther than MAX_RANGE, so
            // the squared-distance check trims candidates back to a sphere. With MAX_RANGE 10 the
            // limit is 100.
            val nearbyTargets = level.method_8333(pokemonEntity, searchBox) { entity ->
                entity is class_1309 &&
                entity != player &&
                entity != pokemonEntity &&
                entity.method_5805() &&
                entity !is class_3222 &&
                pokemonEntity.method_5858(entity) <= FieldMoveConfig.MAX_RANGE.get() * FieldMoveConfig.MAX_RANGE.get() &&
                pokemonEntity.method_6057(entity)
            }.filterIsInstance<class_1309>().sortedBy {
                // Sorting ascending by squared distance makes first() the nearest candidate.
                pokemonEntity.method_5858(it)
            }

            // An empty candidate list sends the projectile along the look direction with no
            // intended target.
            lookDir = if (nearbyTargets.isNotEmpty()) {
                val target = nearbyTargets.first()
                val targetCenter = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)
                val pokemonEye = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0)
                targetCenter.method_1020(pokemonEye).method_1029()
            } else {
                // Nessun nemico cliccato o trovato, proiettile cinematografico nel vuoto
                getPokemonLookDirection(pokemonEntity)
            }
        }
        val startPos = getPokemonMouthPosition(pokemonEntity)
        val maxRange = FieldMoveConfig.MAX_RANGE.get().toDouble()
        
        val moveName = normalizeMoveName(move.name)
        
        val server = level.method_8503()
        val hasSpecialEffects = spawnSpecialMoveEffects(moveName, pokemonEntity, level, server, null, lookDir)
        
        var hitTarget: class_1309? = null
        // Stays at startPos when MAX_RANGE is 0, because the step range 1..0 is empty and nothing
        // is hit.
        var hitPos: class_243 = startPos
        
        // Trail visivo per mosse proiettile
        val showTrail = !hasSpecialEffects && !hasSafeActorParticles(moveName) && !actionEffectUsed
        
        // Raycast per trovare il bersaglio (0.5 blocchi per step)
        for (step in 1..(maxRange * 2).toInt()) {
            // Step count is MAX_RANGE * 2 at 0.5 blocks each. With MAX_RANGE 16 that is 32 steps,
            // and the last one lands 16.0 blocks out.
            val distance = step * 0.5
            val checkPos = startPos.method_1019(lookDir.method_1021(distance))
            
            // Spawna trail visivo (ogni 8 step)
            if (showTrail && step % 8 == 0) {
                // Every 8th step is one trail puff per 4 blocks travelled.
                spawnCobblemonProjectileTrail(level, checkPos, move)
            }
            
            // Crea uno small AABB per collisione
            val hitBox = class_238.method_30048(
                checkPos, 1.5, 1.5, 1.5  // Lato di 1.5 blocchi per generosita nelle collisioni
            )
            
            // Cerca entity colpite
            val entities = level.method_8333(pokemonEntity, hitBox) { entity ->
                entity is class_1309 && 
                entity != player && 
                entity != pokemonEntity &&
                entity.method_5805() &&
                entity !is class_3222 // Non colpire altri giocatori
            }
            
            // Entities are checked before blocks at the same step. A target inside the 1.5-block
            // box is hit even when the point itself is already inside a wall.
            if (entities.isNotEmpty()) {
                // Trovato bersaglio!
                hitTarget = entities.filterIsInstance<class_1309>()
                    .minByOrNull { it.method_5649(checkPos.field_1352, checkPos.field_1351, checkPos.field_1350) }
                // minByOrNull is null only if no element survives filterIsInstance, and then the
                // step goes on to the block test.
                if (hitTarget != null) {
                    hitPos = checkPos
                    break
                }
            }
            
            // Controlla collisione con blocchi occupati (muri, terreno, ecc.)
            val blockPos = class_2338.method_49637(checkPos.field_1352, checkPos.field_1351, checkPos.field_1350)
            val blockState = level.method_8320(blockPos)

            // A block stops the projectile only if method_26215 is false and its shape is not
            // empty. Blocks with an empty shape let the ray pass through.
            if (!blockState.method_26215() && !blockState.method_26220(level, blockPos).method_1110()) {
                hitPos = checkPos
                // Impatto su muro con SFX Cobblemon
                val wallParticles = getCobblemonMoveParticles(move, isActor = false)
                spawnBestParticle(level, checkPos, wallParticles, move)
                playMoveSound(level, checkPos, move, isActor = false)
                break
            }

            // Se è l'ultimo step, proiettile sparito senza colpire nulla
            if (step == (maxRange * 2).toInt()) {
                hitPos = checkPos
                // Effetto dissipazione con SFX Cobblemon
                val vanishParticles = getCobblemonMoveParticles(move, isActor = false)
                spawnBestParticle(level, checkPos, vanishParticles, move)
                playMoveSound(level, checkPos, move, isActor = false)
            }
        }
        
        // Se ho colpito qualcuno
        if (hitTarget != null) {
            // Calcola danno con critico
            val (baseDamage, isCritical) = calculateDamageWithCrit(pokemon, move, hitTarget)

            // Applica falloff se abilitato
            val finalDamage = if (FieldMoveConfig.DAMAGE_FALLOFF_ENABLED.get()) {
                // hitPos is a sampled step point, so the distance is a multiple of 0.5 and never
                // more than maxRange.
                val distance = startPos.method_1022(hitPos)
                // The multiplier drops linearly from 1.0 to 0.7 at full range. With maxRange 20
                // and a hit at 10 blocks it is 1 - 0.5*0.3 = 0.85. Because distance never exceeds
                // maxRange, the 0.7 floor is only a bound.
                val falloffMultiplier = (1.0 - (distance / maxRange * 0.3)).coerceAtLeast(0.7)
                (baseDamage * falloffMultiplier).toFloat()
            } else {
                baseDamage
            }

            // Applica il danno
            val damageSource = level.method_48963().method_48815(pokemonEntity, player)
            hitTarget.method_5643(damageSource, finalDamage.toFloat())

            // Knockback basato sulla potenza della mossa
            val knockbackDir = hitTarget.method_19538().method_1020(pokemonEntity.method_19538()).method_1029()
            // Direction comes from feet positions, and only its x and z parts are passed, so the
            // push is horizontal.
            val knockbackStrength = if (move.power >= 80) 0.6 else 0.4
            hitTarget.method_6005(knockbackStrength, knockbackDir.field_1352, knockbackDir.field_1350)

            // ========== EFFETTI FEEDBACK EPICI ==========

            // Calcola posizione centro del corpo (non ai piedi)
            val targetPos = hitTarget.method_19538().method_1031(0.0, hitTarget.method_17682() / 2.0, 0.0)
            
            // 1. Particelle Cobblemon per il Target Hit (SFX sul Pokemon colpito)
            val targetParticles = getCobblemonMoveParticles(move, isActor = false)
            
            val typeName = move.type.name.lowercase()
            // Effetti aggiuntivi fisici di fallback (se non sono state spawnare SFX specifiche)
            if (!actionEffectUsed) {
                // Thresholds stack: a move with power 100 or more spawns both the 80+ and the 100+
                // particle sets.
                if (move.power >= 80) {
                    val powerParticles = listOf(
                        cobblemonResource("impact_$typeName"),
                        cobblemonResource("hit"),
                        cobblemonResource("heavy_collapse_smoke")
                    )
                    spawnBestParticle(level, targetPos, powerParticles, move)
                }
                if (move.power >= 100) {
                    val extremeParticles = listOf(
                        cobblemonResource("explosion_target"),
                        cobblemonResource("eruption_actorburst")
                    )
                    spawnBestParticle(level, targetPos.method_1031(0.0, 0.5, 0.0), extremeParticles, move)
                }
            }
            
            // Suono dell'impatto con SFX più potente
            playMoveSound(level, targetPos, move, isActor = false)
            
            // Animazioni e cry per il Pokemon colpito se l'entity è di tipo Pokemon
            if (hitTarget is PokemonEntity) {
                // Animazioni di danno (recoil, flinch, cry) per il target
                playPokemonAnimation(hitTarget, "recoil", "flinch", "cry")

                // Moves on the target-safe list attach particles to model locators, tried in the
                // order target, middle, root, rather than at a world position.
                if (hasSafeTargetParticles(moveName)) {
                    // Le sprite modello usano locator client e laser/targeted non vanno ricentrate.
                    spawnBestEntityParticle(hitTarget, targetParticles, listOf("target", "middle", "root"))
                } else {
                    spawnBestParticle(level, targetPos, targetParticles, move)
                }

                // Cry breve del Pokemon colpito
                playPokemonCry(hitTarget, level)
            } else {
                // Entity normale, usa particelle Cobblemon sempre
                spawnBestParticle(level, targetPos, targetParticles, move)
            }
            
            // 4. Effetto CRITICO (se aplicabile) con confetto e hit aggiuntivi
            if (isCritical) {
                // Generic hit particles come first and type-specific ones after, with some types
                // appending extra variants below.
                val criticalParticles = mutableListOf<class_2960>(
                    cobblemonResource("multi_hit"),
                    cobblemonResource("hit"),
                    cobblemonResource("hit_$typeName"),
                    cobblemonResource("multi_hit_$typeName")
                )
                
                // Aggiungi varianti specifiche per tipo
                when (typeName) {
                    "poison" -> criticalParticles.add(cobblemonResource("hit_poison"))
                    "grass" -> criticalParticles.add(cobblemonResource("multi_hit_grass"))
                    "dragon" -> criticalParticles.add(cobblemonResource("hit_dragon"))
                }
                
                spawnBestParticle(level, targetPos, criticalParticles, move)
                // Confetto extra sopra il bersaglio
                spawnBestParticle(level, targetPos.method_1031(0.0, 0.3, 0.0), 
                    listOf(cobblemonResource("confetti")), move)
            }
            
            // Applica status effect se la mossa ne ha qualcuno
            applyStatusEffects(hitTarget, move, pokemon.level)
            
            CobblemonFieldMod.LOGGER.debug("Colpito ${hitTarget.method_5477().string} per $finalDamage danni${if (isCritical) " (CRITICO!)" else ""}")
        }
    }

    /**
     * Particelle Cobblemon per il proiettile ranged (effetto in volo)
     * Usa particelle specifiche della mossa e di fallback per tipo
     */
    private fun getCobblemonProjectileParticles(move: Move): List<class_2960> {
        // The cache key is the normalized name alone, yet the fallback entries depend on the move
        // type. A name is therefore assumed to always map to the same type.
        val moveName = normalizeMoveName(move.name)
        // Two threads may build the same entry at once. Both build identical lists, so the later
        // write is harmless.
        projectileParticleCache[moveName]?.let { return it }

        val typeName = move.type.name.lowercase()

        val particles = mutableListOf<class_2960>()
        // Move-specific candidates go before the type fallbacks, so they come first in the
        // returned list.
        particles.add(cobblemonResource("${moveName}_actortrail"))
        particles.add(cobblemonResource("${moveName}_actoremit"))
        particles.add(cobblemonResource("${moveName}_actorspray"))
        particles.add(cobblemonResource("${moveName}_actorpilot"))
        particles.add(cobblemonResource("${moveName}_actor"))
        particles.add(cobblemonResource("${moveName}_fire"))
        particles.add(cobblemonResource("${moveName}_bubbles"))

        // Particelle generiche basate sul tipo (fallback)
        when (typeName) {
            "fire" -> {
                particles.add(cobblemonResource("flamethrower_actor"))
                particles.add(cobblemonResource("ember_fire"))
                particles.add(cobblemonResource("ember_firesparks"))
                particles.add(cobblemonResource("fireblast_actor1"))
            }
            "water" -> {
                particles.add(cobblemonResource("watergun_actor"))
                particles.add(cobblemonResource("waterpulse_actor"))
                particles.add(cobblemonResource("bubble_actorspray"))
                particles.add(cobblemonResource("bubblebeam_bubbles"))
            }
            "electric" -> {
                particles.add(cobblemonResource("thunderbolt_actorbolts"))
                particles.add(cobblemonResource("thunderbolt_actorsparks"))
                particles.add(cobblemonResource("thundershock_actor"))
            }
            "ice" -> {
                particles.add(cobblemonResource("icebeam_actoremit"))
                particles.add(cobblemonResource("icebeam_actorspray"))
                particles.add(cobblemonResource("icebeam_actorfrost"))
                particles.add(cobblemonResource("aurorabeam_actorspray"))
                particles.add(cobblemonResource("aurorabeam_actorpilot"))
            }
            "grass" -> {
                particles.add(cobblemonResource("absorb_actortrail"))
                particles.add(cobblemonResource("gigadrain_actortrail"))
                particles.add(cobblemonResource("megadrain_actortrail"))
                particles.add(cobblemonResource("razorleaf_actor"))
            }
            "poison" -> {
                particles.add(cobblemonResource("acidspray_actortrail"))
                particles.add(cobblemonResource("acidspray_actorfling"))
                particles.add(cobblemonResource("sludge_actor"))
                particles.add(cobblemonResource("sludgebomb_actor"))
            }
            "bug" -> {
                particles.add(cobblemonResource("stringshot_actor"))
                particles.add(cobblemonResource("infestation_actorground"))
            }
            "psychic" -> {
                particles.add(cobblemonResource("psybeam_actor"))
                particles.add(cobblemonResource("psychic_actor"))
                particles.add(cobblemonResource("confusion_actor"))
            }
            "ground" -> {
                particles.add(cobblemonResource("mudbomb_actor"))
                particles.add(cobblemonResource("sandattack_actor"))
            }
            "rock" -> particles.add(cobblemonResource("rockthrow_actor"))
            "steel" -> {
                particles.add(cobblemonResource("bulletpunch_target"))
                particles.add(cobblemonResource("metal_sparks"))
            }
            "flying" -> particles.add(cobblemonResource("aerialace_actorjumpline"))
            "fairy" -> particles.add(cobblemonResource("cherry_leaves"))
            "fighting" -> particles.add(cobblemonResource("closecombat_dashlines"))
            "ghost" -> particles.add(cobblemonResource("shadowball_actorblob"))
            "dark" -> particles.add(cobblemonResource("pursuit_target"))
            "dragon" -> particles.add(cobblemonResource("dragonclaw_aura"))
        }

        // The cache stores an immutable copy rather than the builder list.
        val resolved = particles.toList()
        projectileParticleCache[moveName] = resolved
        return resolved
    }

}
