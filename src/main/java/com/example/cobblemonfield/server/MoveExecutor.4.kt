package com.example.cobblemonfield.server

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.server.MinecraftServer

object MoveExecutor {
    /**
     * Maps each Pokémon's method_5667() to the time, in milliseconds, of its last accepted special
     * effect.
     */
    private val activeSpecialEffects = ConcurrentHashMap<UUID, Long>()
    
    // Picks the particle sequence for a move name and schedules its delayed steps.
    // Returns false for unknown moves or while a previous effect of this Pokémon is still active.
    private fun spawnSpecialMoveEffects(
        moveName: String,
        pokemonEntity: PokemonEntity,
        level: class_3218,
        server: MinecraftServer,
        targetPos: class_243?,
        lookAngle: class_243
    ): Boolean {
        // Prevent particle spam by limiting special effects
        val now = System.currentTimeMillis()
        val lastEffect = activeSpecialEffects[pokemonEntity.method_5667()]
        // The gap is measured in wall-clock milliseconds from System.currentTimeMillis(), not in
        // ticks. A Pokémon with no entry yet always passes.
        if (lastEffect != null && now - lastEffect < 800) {
            CobblemonFieldMod.LOGGER.debug("Skipping special effects for ${pokemonEntity.method_5667()} - previous still active")
            return false
        }
        // The timestamp is stored before the move name is matched, so an unknown name that returns
        // false at the end still opens the 800 ms window. A skipped call does not refresh it. With
        // an effect accepted at 1000 ms, a call at 1700 is skipped (700 < 800) and a call at 1800
        // is accepted.
        activeSpecialEffects[pokemonEntity.method_5667()] = now
        
        // Position, direction and mouthPosition are captured once here. Every delayed step
        // therefore draws relative to where the Pokémon stood and faced when the move started,
        // even if it has moved since.
        val pokemonPos = pokemonEntity.method_19538()
        val beamDirection = lookAngle
        // Most projectile branches measure their impact point from this position. The factor on
        // beamDirection sets how far ahead it lands, from 8.0 to 15.0 depending on the move.
        val mouthPosition = getBeamStartPosition(pokemonEntity, beamDirection)
        
        when (moveName) {
            // === JUMP MOVES ===
            "skydrop", "bounce", "fly" -> {
                // Jump/aerial attack effect
                val targetPosition = targetPos ?: pokemonPos.method_1019(beamDirection.method_1021(6.0)).method_1031(0.0, 0.5, 0.0)
                // This step has no method_5805() check, so the aerial burst is drawn regardless.
                // Without a targetPos, it lands 6.0 along beamDirection from pokemonPos, raised
                // 0.5.
                scheduleDelayed(server, 10) {
                    spawnBestParticle(level, targetPosition, listOf(
                        cobblemonResource("aerialace_target"),
                        cobblemonResource("aerialace_targetburst")
                    ))
                }
                // Each branch returns true as soon as its steps are scheduled. True means
                // scheduled, not drawn: later checks may still drop every particle.
                return true
            }
            
            // === EARTHQUAKE MOVES ===
            "earthquake", "fissure", "precipiceblades" -> {
                // Expanding waves effect
                scheduleDelayed(server, 2) {
                    // The method_5805() check runs when the step fires, not when it is scheduled.
                    // The nested wave below is only scheduled if this check passes, and the wave
                    // itself does not repeat the check.
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    spawnBestParticle(level, pokemonPos, listOf(
                        cobblemonResource("bulldoze_target"),
                        cobblemonResource("bulldoze_targetfloor")
                    ))
                    // Expanding rumble wave
                    (1 until 2).forEach { wave ->
                        scheduleDelayed(server, wave * 3) {
                            // The range 1 until 2 yields only wave 1. That gives a single ring of
                            // radius 3.0, drawn 3 ticks after this step and 5 ticks after the
                            // call.
                            val waveRadius = wave * 3.0
                            // Multiples of PI/3 at 0, 2 and 4 give 0°, 120° and 240°, which are
                            // three points evenly spaced around the ring.
                            listOf(0, 2, 4)
                                .forEach { angle ->
                                    val rad = angle * (PI / 3.0)
                                    val wavePos = pokemonPos.method_1031(cos(rad) * waveRadius, 0.1, sin(rad) * waveRadius)
                                    spawnBestParticle(level, wavePos, listOf(
                                        cobblemonResource("bulldoze_target"),
                                        cobblemonResource("bulldoze_targetrumble")
                                    ))
                                }
                        }
                    }
                }
                return true
            }
            
            // === FIRE MOVES ===
            "incinerate", "ember", "flamethrower" -> {
                // Fire projectile and impact - stylized
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("flamethrower_target"),
                        cobblemonResource("flamethrower_targetcinder"),
                        cobblemonResource("ember_target")
                    ))
                }
                return true
            }
            
            // === ELECTRIC MOVES ===
            "thundershock", "discharge", "shockwave", "thunderbolt" -> {
                // Electric projectile and sparks
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(8.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("thunderbolt_target"),
                        cobblemonResource("thunderbolt_targetimpact"),
                        cobblemonResource("thunderbolt_targetsparks")
                    ))
                }
                return true
            }
            
            // === FAIRY MOVES ===
            "playrough", "drainingkiss", "moonblast", "dazzlinggleam" -> {
                // Fairy projectile and impact
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(9.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("moonblast_target"),
                        cobblemonResource("charm_target")
                    ))
                }
                return true
            }
            
            // === DARK MOVES ===
            "darkpulse", "nightslash", "suckerpunch", "nightdaze" -> {
                // Dark pulse wave
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(9.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("darkpulse_target"),
                        cobblemonResource("crunch_target"),
                        cobblemonResource("pursuit_target")
                    ))
                }
                return true
            }
            
            // === EXPLOSION MOVES ===
            "selfdestruct", "explosion", "mindblown" -> {
                // Simple explosion
                val explosionCenter = pokemonPos.method_1031(0.0, 0.5, 0.0)
                // The central burst fires at tick 6 and the ring at tick 8. Neither step checks
                // method_5805().
                scheduleDelayed(server, 6) {
                    // Central explosion
                    spawnBestParticle(level, explosionCenter, listOf(
                        cobblemonResource("explosion_target"),
                        cobblemonResource("ember_target")
                    ))
                }
                scheduleDelayed(server, 8) {
                    // Ring of particles around the center
                    listOf(0, 2, 4).forEach { angle ->
                        val rad = angle * (PI / 3.0)
                        // The ring sits 0.2 above explosionCenter, so 0.7 above pokemonPos, with
                        // radius 3.0 at 0°, 120° and 240°.
                        val ringPos = explosionCenter.method_1031(cos(rad) * 3.0, 0.2, sin(rad) * 3.0)
                        spawnBestParticle(level, ringPos, listOf(
                            cobblemonResource("ember_target"),
                            cobblemonResource("bulldoze_target")
                        ))
                    }
                }
                return true
            }
            
            // === DRAGON BUFF MOVES ===
            "dragondance", "quiverdance" -> {
                // Visual buff aura
                val centerPos = pokemonPos.method_1031(0.0, pokemonEntity.method_17682().toDouble() * 0.5, 0.0)
                // Delays 0, 3 and 6 give angles 0, 2.4 and 4.8 radians on a circle of radius 1.0.
                // The three bursts step around the body instead of sharing one spot.
                listOf(0, 3, 6).forEach { delay ->
                    scheduleDelayed(server, delay) {
                        if (!pokemonEntity.method_5805()) return@scheduleDelayed
                        val danceAngle = delay * 0.8
                        val dancePos = centerPos.method_1031(cos(danceAngle) * 1.0, 0.0, sin(danceAngle) * 1.0)
                        spawnBestParticle(level, dancePos, listOf(
                            cobblemonResource("swordsdance_target"),
                            cobblemonResource("dragonclaw_target")
                        ))
                    }
                }
                return true
            }
            
            // === DRAGON MOVES ===
            "dragonpulse", "dragonbreath" -> {
                // Dragon energy projectile
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("dragonclaw_target"),
                        cobblemonResource("dragonclaw_targetsparks"),
                        cobblemonResource("psybeam_target")
                    ))
                }
                return true
            }
            
            // === GRASS MOVES ===
            "solarbeam", "solarblade" -> {
                // Charge-up then beam
                scheduleDelayed(server, 4) {
                    // The charge at the mouth (tick 4) and the impact 12.0 out (tick 10) check
                    // method_5805() separately. The charge can therefore show without the impact.
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Charging particles
                    spawnBestParticle(level, mouthPosition, listOf(
                        cobblemonResource("absorb_actorhit"),
                        cobblemonResource("gigadrain_actortrail")
                    ))
                }
                scheduleDelayed(server, 10) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(12.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("seedbomb_target"),
                        cobblemonResource("gigadrain_target"),
                        cobblemonResource("razorleaf_target")
                    ))
                }
                return true
            }
            
            // === GHOST MOVES ===
            "shadowforce", "shadowball" -> {
                // Ghost projectile
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("shadowball_target"),
                        cobblemonResource("crunch_target")
                    ))
                }
                return true
            }
            
            // === NORMAL MOVES ===
            "gigaimpact", "hyperbeam" -> {
                // Charge and beam attack
                scheduleDelayed(server, 4) {
                    // This uses the same two-stage timing as the solar moves, with the impact
                    // drawn farther out, at 15.0 along beamDirection.
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    spawnBestParticle(level, mouthPosition, listOf(
                        cobblemonResource("aurorabeam_charge"),
                        cobblemonResource("psybeam_actor")
                    ))
                }
                scheduleDelayed(server, 10) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(15.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("psybeam_target"),
                        cobblemonResource("aurorabeam_target"),
                        cobblemonResource("aurorabeam_targetburst")
                    ))
                }
                return true
            }
            
            // === ELECTRIC AREA EFFECTS ===
            "thunder", "fusionbolt", "boltstrike" -> {
                // Thunder strike effect
                val strikePos = targetPos ?: pokemonPos.method_1019(beamDirection.method_1021(6.0))
                // Lightning from above, one step down per tick
                (0 until 5).forEach { y ->
                    scheduleDelayed(server, y) {
                        // For y = 0..4 at delays 0..4, the heights are 12, 9, 6, 3 and 0 above
                        // strikePos, so the bolt descends to the ground over five ticks. None of
                        // these steps check method_5805().
                        val boltPos = strikePos.method_1031(0.0, (4 - y) * 3.0, 0.0)
                        spawnBestParticle(level, boltPos, listOf(
                            cobblemonResource("thunder_target"),
                            cobblemonResource("thunderbolt_targetsparks")
                        ))
                    }
                }
                // The impact follows at tick 5, one tick after the bolt reaches height 0.
                scheduleDelayed(server, 5) {
                    spawnBestParticle(level, strikePos, listOf(
                        cobblemonResource("thunder_target"),
                        cobblemonResource("thunderbolt_target")
                    ))
                }
                return true
            }

            
            // === FLYING MOVES ===
            "skyattack", "bravebird" -> {
                // Aerial strike
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("icebeam_target"),
                        cobblemonResource("icebeam_targetfrost"),
                        cobblemonResource("icebeam_targetbuild")
                    ))
                }
                return true
            }
            
            // === ICE MOVES ===
            "frostbreath", "aurorabeam", "icebeam" -> {
                // Ice beam effect
                scheduleDelayed(server, 10) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Unlike most beams, this impact is measured from pokemonPos and raised 0.5,
                    // not from mouthPosition.
                    val impactPos = pokemonPos.method_1019(beamDirection.method_1021(10.0)).method_1031(0.0, 0.5, 0.0)
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("aerialace_target"),
                        cobblemonResource("aerialace_targetburst")
                    ))
                }
                return true
            }
            
            // === POISON MOVES ===
            "gunkshot", "sludgebomb", "sludgewave" -> {
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(9.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("sludgebomb_target"),
                        cobblemonResource("toxic_target"),
                        cobblemonResource("acidspray_targetsmoke")
                    ))
                }
                return true
            }
            
            // === FIGHTING STANCE MOVES ===
            "thrash", "outrage", "petaldance" -> {
                // Particles around the Pokémon, then a strike in front of it
                val pokemonCenter = pokemonPos.method_1031(0.0, pokemonEntity.method_17682().toDouble() * 0.5, 0.0)
                // Bursts are drawn at delays 0 and 3 around the body centre, and the forward
                // strike follows at tick 6.
                repeat(2) { i ->
                    scheduleDelayed(server, i * 3) {
                        if (!pokemonEntity.method_5805()) return@scheduleDelayed
                        spawnBestParticle(level, pokemonCenter, listOf(
                            cobblemonResource("dragonclaw_target"),
                            cobblemonResource("closecombat_target")
                        ))
                    }
                }
                scheduleDelayed(server, 6) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Because beamDirection was captured at the call, the strike lands along the
                    // original facing even if the Pokémon has turned.
                    val currentDirection = beamDirection
                    // The strike is offset 3.0 from pokemonPos rather than from mouthPosition, so
                    // it stays close to the body.
                    val attackPos = pokemonPos.method_1019(currentDirection.method_1021(3.0))
                    spawnBestParticle(level, attackPos, listOf(
                        cobblemonResource("dragonclaw_target"),
                        cobblemonResource("closecombat_target")
                    ))
                }
                return true
            }
            
            "focusblast", "aurasphere" -> {
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("closecombat_target"),
                        cobblemonResource("closecombat_targetimpact"),
                        cobblemonResource("seismictoss_target")
                    ))
                }
                return true
            }
            
            // === WATER MOVES ===
            "hydropump", "surf", "scald" -> {
                // Water attack effect
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(12.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("waterpulse_target"),
                        cobblemonResource("bubble_target"),
                        cobblemonResource("bubblebeam_targetpop")
                    ))
                }
                return true
            }
            
            // === ICE MOVES ===
            "blizzard", "sheercold" -> {
                // Blizzard snow effect
                scheduleDelayed(server, 6) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(8.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("icebeam_target"),
                        cobblemonResource("icebeam_targetfrost"),
                        cobblemonResource("frostbreath_target")
                    ))
                }
                return true
            }
            
            // === PSYCHIC MOVES ===
            "confusion", "psybeam", "psychic", "extrasensory", "psyshock" -> {
                // Psychic beam effect
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("psybeam_target"),
                        cobblemonResource("confusion_target"),
                        cobblemonResource("confusion_impact")
                    ))
                }
                return true
            }
            
            // === FIRE BLAST MOVES ===
            "fireblast", "blastburn", "vcreate" -> {
                // Fire blast effect
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // The blast centre is 6.0 along beamDirection from mouthPosition.
                    val blastCenter = mouthPosition.method_1019(beamDirection.method_1021(6.0))
                    (0 until 3).forEach { i ->
                        val angle = i * (PI * 2.0 / 3.0)
                        // The arms sit at radius 2.0, at 0°, 120° and 240° around the centre. They
                        // are drawn before the centre burst, within the same tick.
                        val armPos = blastCenter.method_1031(cos(angle) * 2.0, 0.0, sin(angle) * 2.0)
                        spawnBestParticle(level, armPos, listOf(
                            cobblemonResource("fireblast_target"),
                            cobblemonResource("flamethrower_target")
                        ))
                    }
                    spawnBestParticle(level, blastCenter, listOf(
                        cobblemonResource("fireblast_target"),
                        cobblemonResource("ember_target")
                    ))
                }
                return true
            }
            
            // === METEOR MOVES ===
            "dracometeor", "clangoroussoul" -> {
                // Meteor falling effect
                scheduleDelayed(server, 2) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Although this value is resolved when the step fires, it is built from
                    // pokemonPos and beamDirection captured at call time. Without a targetPos it
                    // falls 8.0 along beamDirection.
                    val targetArea = targetPos ?: pokemonPos.method_1019(beamDirection.method_1021(8.0))
                    (0 until 2).forEach { meteor ->
                        scheduleDelayed(server, meteor * 4) {
                            // Each meteor gets its own random offset in [-2.5, 2.5) on x and z, so
                            // impact points differ between calls.
                            val meteorImpactPos = targetArea.method_1031(
                                (Random.nextDouble() - 0.5) * 5,
                                0.0,
                                (Random.nextDouble() - 0.5) * 5
                            )
                            (0 until 2).forEach { y ->
                                scheduleDelayed(server, y) {
                                    // For y = 0 the particle is drawn 4.0 above the impact point,
                                    // and for y = 1 at it. With the outer 2-tick delay, meteor 0
                                    // falls at ticks 2 and 3 and lands at 6, and meteor 1 falls at
                                    // 6 and 7 and lands at 10.
                                    val fallPos = meteorImpactPos.method_1031(0.0, (1 - y) * 4.0, 0.0)
                                    spawnBestParticle(level, fallPos, listOf(
                                        cobblemonResource("dragonclaw_target"),
                                        cobblemonResource("ember_target")
                                    ))
                                }
                            }
                            scheduleDelayed(server, 4) {
                                spawnBestParticle(level, meteorImpactPos, listOf(
                                    cobblemonResource("dragonclaw_target"),
                                    cobblemonResource("ember_target")
                                ))
                            }
                        }
                    }
                }
                return true
            }
            
            // === WIND MOVES ===
            "gust", "hurricane", "aeroblast" -> {
                // Wind swirl effect
                val targetCenter = targetPos ?: pokemonPos.method_1019(beamDirection.method_1021(8.0))
                // Without a targetPos, the swirl is placed 8.0 along beamDirection from pokemonPos
                // with no raise. This step does not check method_5805().
                scheduleDelayed(server, 8) {
                    spawnBestParticle(level, targetCenter, listOf(
                        cobblemonResource("aerialace_target"),
                        cobblemonResource("aerialace_targetburst")
                    ))
                }
                return true
            }
            
            // === STEEL MOVES ===
            "steelbeam", "flashcannon", "mirrorshot" -> {
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(10.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("flashcannon_target"),
                        cobblemonResource("ironhead_target"),
                        cobblemonResource("bulletpunch_targetsparks")
                    ))
                }
                return true
            }
            
            // === LEAF MOVES ===
            "leafstorm", "energyball", "magicalleaf", "razorleaf" -> {
                // Leaf attack effect
                scheduleDelayed(server, 8) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    val impactPos = mouthPosition.method_1019(beamDirection.method_1021(9.0))
                    spawnBestParticle(level, impactPos, listOf(
                        cobblemonResource("magicalleaf_target"),
                        cobblemonResource("razorleaf_target")
                    ))
                }
                return true
            }
        }
        
        // Move names are matched exactly and case-sensitively, so a name such as "Ember" or "fire
        // blast" falls through to here.
        return false
    }
}
