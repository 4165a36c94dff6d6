package com.example.cobblemonfield.server

import com.cobblemon.mod.common.CobblemonNetwork
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.class_1309
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222

object MoveExecutor {

    private fun spawnCobblemonProjectileTrail(
        level: class_3218,
        pos: class_243,
        move: Move
    ) {
        // Only the first three candidates are tried, and any that throws is skipped silently. If
        // all of them throw, no trail is shown and nothing is logged.
        val particles = getCobblemonProjectileParticles(move).take(3)
        // Tries the candidates in order and stops after the first one that could be sent
        for (particleId in particles) {
            try {
                val packet = SpawnSnowstormParticlePacket(particleId, pos)
                val box = class_238.method_30048(pos, 48.0, 48.0, 48.0)
                // Recipients are players inside a 48-block box around pos that pass both
                // isTrailRecipient and canSendParticle.
                val recipients = level.method_8390(class_3222::class.java, box) { isTrailRecipient(it) }.filter { canSendParticle(it) }
                for (recipient in recipients) {
                    CobblemonNetwork.sendPacket(recipient, packet)
                }
                // Returning here means only one candidate is ever sent, even if later ones would
                // also work.
                return
            } catch (_: Throwable) {
            }
        }
    }

    private fun executeMeleeMoveInternal(
        player: class_3222,
        pokemon: Pokemon,
        move: Move,
        pokemonEntity: PokemonEntity,
        level: class_3218,
        actionEffectUsed: Boolean,
        clickedTarget: class_1309? = null
    ) {
        val meleeRange = FieldMoveConfig.MELEE_RANGE.get().toDouble()
        // Falls back to the nearest living entity around the Pokemon when no valid target was clicked
        val primaryTarget = clickedTarget?.takeIf { it.method_5805() } ?: run {
            // The search box grows with the configured range. For example, a range of 3 gives a 10
            // x 3 x 10 box.
            val searchBox = class_238.method_30048(pokemonEntity.method_19538(), meleeRange * 2 + 4.0, 3.0, meleeRange * 2 + 4.0)
            level.method_8333(pokemonEntity, searchBox) {
                isMeleeHitCandidate(player, pokemonEntity, it)
            }.filterIsInstance<class_1309>().minByOrNull { it.method_5858(pokemonEntity) }
        }

        // The aim runs from the Pokemon's method_5751 height to the middle of the target,
        // normalized. Without a live target, the Pokemon's own look direction is used.
        val lookAngle = if (primaryTarget != null && primaryTarget.method_5805()) {
            primaryTarget.method_19538().method_1031(0.0, primaryTarget.method_17682() / 2.0, 0.0)
                .method_1020(pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0))
                .method_1029()
        } else {
            getPokemonLookDirection(pokemonEntity)
        }

        if (primaryTarget != null && primaryTarget.method_5805()) {
            val distToTarget = pokemonEntity.method_5739(primaryTarget)
            // The lunge happens only when the target is farther than 2.0 but within range + 2.0. A
            // failed lunge is logged, and the attack still goes ahead.
            if (distToTarget > 2.0 && distToTarget <= meleeRange + 2.0) {
                try {
                    val lungeDir = primaryTarget.method_19538().method_1020(pokemonEntity.method_19538()).method_1029()
                    // The lunge stops 1.5 short of the target and is capped at 3. A distance of 4
                    // gives 2.5, and a distance of 6 gives 3.
                    val lungeDistance = (distToTarget - 1.5).coerceAtMost(3.0)
                    val newPos = pokemonEntity.method_19538().method_1019(lungeDir.method_1021(lungeDistance))
                    pokemonEntity.method_5859(newPos.field_1352, newPos.field_1351, newPos.field_1350)
                } catch (t: Throwable) {
                    CobblemonFieldMod.LOGGER.debug("Could not lunge Pokemon: ${t.message}")
                }
            }
        }

        val moveName = normalizeMoveName(move.name)
        val startPos = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0)
        val centerPos = if (primaryTarget != null && primaryTarget.method_5805()) {
            primaryTarget.method_19538().method_1031(0.0, primaryTarget.method_17682() / 2.0, 0.0)
        } else {
            // With no live target, the hit area centres halfway along the range in the aim
            // direction.
            startPos.method_1019(lookAngle.method_1021(meleeRange / 2))
        }
        // For example, a range of 3 gives a 5 x 3 x 5 hit area.
        val hitbox = class_238.method_30048(centerPos, meleeRange + 2.0, 3.0, meleeRange + 2.0)

        val targets = level.method_8333(pokemonEntity, hitbox) {
            isMeleeSwingTarget(player, pokemonEntity, lookAngle, it)
        }

        var hitCount = 0

        for (target in targets) {
            // Only class_1309 entities take damage and count toward hitCount.
            if (target is class_1309) {
                val (damage, isCritical) = calculateDamageWithCrit(pokemon, move, target)
                target.method_5643(level.method_48963().method_48815(pokemonEntity, player), damage)

                val knockbackDir = target.method_19538().method_1020(pokemonEntity.method_19538()).method_1029()
                // Knockback is 0.7 for moves with power of 80 or more, and 0.5 otherwise.
                val knockbackStrength = if (move.power >= 80) 0.7 else 0.5
                target.method_6005(knockbackStrength, knockbackDir.field_1352, knockbackDir.field_1350)

                val targetPos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)

                val targetParticles = getCobblemonMoveParticles(move, isActor = false)
                val typeName = move.type.name.lowercase()
                // actionEffectUsed only suppresses these power particles. A move with power of 100
                // or more gets both the 80 and the 100 sets.
                if (!actionEffectUsed) {
                    if (move.power >= 80) {
                        val powerParticles = listOf(
                            cobblemonResource("impact_$typeName"),
                            cobblemonResource("hit"),
                            cobblemonResource("heavy_collapse_smoke")
                        )
                        spawnBestParticle(level, targetPos, powerParticles, move)
                    }

                    if (move.power >= 100) {
                        val raisedPos = targetPos.method_1031(0.0, 0.5, 0.0)
                        val sparkParticles = listOf(
                            cobblemonResource("closecombat_targetsparks"),
                            cobblemonResource("seismictoss_targetrocks")
                        )
                        spawnBestParticle(level, raisedPos, sparkParticles, move)
                    }
                }

                playMoveSound(level, targetPos, move, isActor = false)

                if (target is PokemonEntity) {
                    playPokemonAnimation(target, "recoil", "flinch", "cry")
                    // Particles are attached to the Pokemon entity only for moves with safe target
                    // particles. Other moves use a fixed world position.
                    if (hasSafeTargetParticles(moveName)) {
                        spawnBestEntityParticle(target, targetParticles, listOf("target", "middle", "root"))
                    } else {
                        spawnBestParticle(level, targetPos, targetParticles, move)
                    }
                    playPokemonCry(target, level)
                } else {
                    spawnBestParticle(level, targetPos, targetParticles, move)
                }

                if (isCritical) {
                    val critParticles = mutableListOf(
                        cobblemonResource("multi_hit"),
                        cobblemonResource("hit"),
                        cobblemonResource("hit_$typeName"),
                        cobblemonResource("multi_hit_$typeName")
                    )
                    when (typeName) {
                        "dragon" -> critParticles.add(cobblemonResource("hit_dragon"))
                        "poison" -> critParticles.add(cobblemonResource("hit_poison"))
                        "grass" -> critParticles.add(cobblemonResource("multi_hit_grass"))
                    }
                    spawnBestParticle(level, targetPos, critParticles, move)

                    val extraCritPos = targetPos.method_1031(0.0, 0.3, 0.0)
                    spawnBestParticle(level, extraCritPos, listOf(cobblemonResource("confetti")), move)
                }

                // Status effects are applied after the damage, knockback and effects for each
                // target.
                applyStatusEffects(target, move, pokemon.level)
                hitCount++

                CobblemonFieldMod.LOGGER.debug("Melee colpito ${target.method_5477().string} per $damage danni${if (isCritical) " (CRITICO!)" else ""}")
            }
        }

        // Nothing was hit: show the swing in front of the Pokemon instead
        if (hitCount == 0) {
            val swingPos = startPos.method_1019(lookAngle.method_1021(meleeRange * 0.6))
            val swingParticles = getCobblemonMoveParticles(move, isActor = true)
            spawnBestParticle(level, swingPos, swingParticles, move)

            // This loop runs only for i = 1 and 2. That gives arc offsets of -0.2 and 0.2,
            // sideways from the aim direction, around a point half the range ahead.
            for (i in 1 until 3) {
                val arcAngle = (i - 1.5) * 0.4
                val arcPos = startPos.method_1031(
                    lookAngle.field_1352 * meleeRange * 0.5 + lookAngle.field_1350 * arcAngle,
                    0.5,
                    lookAngle.field_1350 * meleeRange * 0.5 - lookAngle.field_1352 * arcAngle
                )
                spawnBestParticle(level, arcPos, swingParticles, move)
            }
            playMoveSound(level, swingPos, move, isActor = false)
        }
    }

    private fun executeStatusMoveInternal(
        player: class_3222,
        pokemon: Pokemon,
        move: Move,
        pokemonEntity: PokemonEntity,
        level: class_3218,
        actionEffectUsed: Boolean
    ) {
        val moveName = normalizeMoveName(move.name)

        // Self-buff moves return early, so they never search for or affect other entities.
        if (isSelfBuffMove(moveName)) {
            applySelfBuff(player, moveName, pokemon.level)

            // rest is treated as a heal here and gets the sparkle particles.
            val isHealMove = moveName in listOf("recover", "roost", "synthesis", "moonlight", "rest")

            if (hasSafeActorParticles(moveName)) {
                val selfParticles = getCobblemonMoveParticles(move, isActor = true)
                spawnBestEntityParticle(pokemonEntity, selfParticles, listOf("root", "middle"))
            }

            val pokemonPos = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_17682() / 2.0, 0.0)

            if (isHealMove) {
                val healParticles = listOf(
                    cobblemonResource("evo_sparkle"),
                    cobblemonResource("shiny_glimmer")
                )
                spawnBestParticle(level, pokemonPos, healParticles)

                val glimmerPos = pokemonPos.method_1031(0.0, 0.5, 0.0)
                val glimmerParticles = listOf(
                    cobblemonResource("shiny_glimmer"),
                    cobblemonResource("ambient_shiny_sparkle")
                )
                spawnBestParticle(level, glimmerPos, glimmerParticles)
            } else if (moveName == "protect") {
                val protectParticles = listOf(
                    cobblemonResource("protect-block"),
                    cobblemonResource("protect-blockchip"),
                    cobblemonResource("protect-block")
                )
                spawnBestParticle(level, pokemonPos, protectParticles)
            } else {
                val statupParticles = listOf(
                    cobblemonResource("statup_actor"),
                    cobblemonResource("swordsdance_actor"),
                    cobblemonResource("nastyplot_actorcloud"),
                    cobblemonResource("shiny_glimmer")
                )
                spawnBestParticle(level, pokemonPos, statupParticles)
            }

            return
        }

        val aoeRadius = FieldMoveConfig.AOE_RADIUS.get().toDouble()
        // Each side of the box is twice aoeRadius, so it reaches aoeRadius from the Pokemon along
        // each axis.
        val hitbox = class_238.method_30048(pokemonEntity.method_19538(), aoeRadius * 2, aoeRadius * 2, aoeRadius * 2)

        val targets = level.method_8333(pokemonEntity, hitbox) { isStatusTarget(player, pokemonEntity, it) }

        // No targets in range: show the effect at four points around the Pokemon
        if (targets.isEmpty()) {
            val aoeParticles = getCobblemonMoveParticles(move, isActor = true)
            // The four points are at 0, 90, 180 and 270 degrees, half of aoeRadius out and 0.5 up.
            for (i in 0 until 4) {
                val angle = (i * Math.PI / 2)
                val particlePos = pokemonEntity.method_19538().method_1031(
                    cos(angle) * aoeRadius * 0.5,
                    0.5,
                    sin(angle) * aoeRadius * 0.5
                )
                spawnBestParticle(level, particlePos, aoeParticles, move)
            }
        }

        for (target in targets) {
            if (target is class_1309) {
                val typeName = move.type.name.lowercase()
                applyDebuff(target, moveName, typeName, pokemon.level)

                val targetPos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)
                playMoveSound(level, targetPos, move, isActor = false)

                val targetParticles = getCobblemonMoveParticles(move, isActor = false)
                // Entity-attached particles are used only for Pokemon targets of moves with safe
                // target particles. Every other target gets particles at its middle height.
                if (target is PokemonEntity && hasSafeTargetParticles(moveName)) {
                    spawnBestEntityParticle(target, targetParticles, listOf("target", "middle", "root"))
                } else {
                    spawnBestParticle(level, targetPos, targetParticles, move)
                }
            }
        }
    }

}
