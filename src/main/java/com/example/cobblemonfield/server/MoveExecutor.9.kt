package com.example.cobblemonfield.server

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.util.cobblemonResource
import net.minecraft.class_1293
import net.minecraft.class_1294
import net.minecraft.class_1309
import net.minecraft.class_3218
import net.minecraft.class_3222

object MoveExecutor {
    private fun applyStatusEffects(target: class_1309, move: Move, moveLevel: Int) {
        // Base duration grows with moveLevel. For example, moveLevel 40 gives 100, and each branch
        // scales it down from there.
        val duration = 60 + moveLevel
        val world = target.method_37908()
        // Spawn point for particles: the target's position raised on the y axis by half of
        // method_17682().
        val targetPos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)

        // Matches on the lowercased type name, so case differences still hit a branch. Types not
        // listed here do nothing.
        when (move.type.name.lowercase()) {
            "fire" -> {
                // Each call rolls once against this branch's chance: 30% for fire and poison, 25%
                // for electric, 20% for the rest. A failed roll leaves the target untouched and
                // spawns no particles.
                if (Math.random() < 0.3) {
                    // Fire passes seconds as a float rather than the tick count. Duration 100
                    // becomes 5.0.
                    target.method_5639(duration / 20f)
                    // Particles are only spawned when the world is a class_3218. Otherwise the
                    // effect still applies without visuals.
                    if (world is class_3218) {
                        val burnParticles = listOf(
                            cobblemonResource("burn_actor"),
                            cobblemonResource("burn_actorresidual"),
                            cobblemonResource("ember_targetlinger"),
                            cobblemonResource("flamethrower_target_linger")
                        )
                        spawnBestParticle(world, targetPos, burnParticles)
                    }
                }
            }
            "ice" -> {
                if (Math.random() < 0.2) {
                    target.method_6092(
                        class_1293(class_1294.field_5909, duration, 1)
                    )
                    if (world is class_3218) {
                        val freezeParticles = listOf(
                            cobblemonResource("icebeam_targetfrost"),
                            cobblemonResource("frostbreath_target"),
                            cobblemonResource("icywind_target"),
                            cobblemonResource("powdersnow_target")
                        )
                        spawnBestParticle(world, targetPos, freezeParticles)
                    }
                }
            }
            "electric" -> {
                // Integer division halves the duration: 100 becomes 50, and an odd value like 101
                // also gives 50.
                if (Math.random() < 0.25) {
                    target.method_6092(
                        class_1293(class_1294.field_5909, duration / 2, 2)
                    )
                    if (world is class_3218) {
                        val paralysisParticles = listOf(
                            cobblemonResource("paralysis_actor"),
                            cobblemonResource("paralysis_actorresidual"),
                            cobblemonResource("paralysis_passive"),
                            cobblemonResource("thunderwave_impact1"),
                            cobblemonResource("thunderbolt_targetsparks"),
                            cobblemonResource("impact_electric")
                        )
                        spawnBestParticle(world, targetPos, paralysisParticles)
                    }
                }
            }
            "poison" -> {
                if (Math.random() < 0.3) {
                    target.method_6092(
                        class_1293(class_1294.field_5899, duration, 0)
                    )
                    if (world is class_3218) {
                        val poisonParticles = listOf(
                            cobblemonResource("poison_actor"),
                            cobblemonResource("poison_actorresidual"),
                            cobblemonResource("poison_passive"),
                            cobblemonResource("toxpoison_actor"),
                            cobblemonResource("toxpoison_actorresidual"),
                            cobblemonResource("poisongas_target"),
                            cobblemonResource("poisonpowder"),
                            cobblemonResource("acid_targetsmoke"),
                            cobblemonResource("sludge_target"),
                            cobblemonResource("impact_poison")
                        )
                        spawnBestParticle(world, targetPos, poisonParticles)
                    }
                }
            }
            "psychic" -> {
                if (Math.random() < 0.2) {
                    target.method_6092(
                        class_1293(class_1294.field_5916, duration / 2, 0)
                    )
                    if (world is class_3218) {
                        val confuseParticles = listOf(
                            cobblemonResource("confused_actor"),
                            cobblemonResource("confused_bird2"),
                            cobblemonResource("confused_bird3"),
                            cobblemonResource("confusion_impact"),
                            cobblemonResource("confusion_impactdots")
                        )
                        spawnBestParticle(world, targetPos, confuseParticles)
                    }
                }
            }
            "ghost" -> {
                // A quarter of the duration, by integer division: 100 becomes 25.
                if (Math.random() < 0.2) {
                    target.method_6092(
                        class_1293(class_1294.field_5920, duration / 4, 0)
                    )
                    if (world is class_3218) {
                        val ghostParticles = listOf(
                            cobblemonResource("shadowball_targetblob"),
                            cobblemonResource("shadowclaw_targetsparks"),
                            cobblemonResource("lick_target")
                        )
                        spawnBestParticle(world, targetPos, ghostParticles)
                    }
                }
            }
            "dark" -> {
                // A third of the duration, by integer division: 100 becomes 33.
                if (Math.random() < 0.2) {
                    target.method_6092(
                        class_1293(class_1294.field_5919, duration / 3, 0)
                    )
                    if (world is class_3218) {
                        val darkParticles = listOf(
                            cobblemonResource("impact_dark"),
                            cobblemonResource("pursuit_target"),
                            cobblemonResource("bite_targetspark"),
                            cobblemonResource("crunch_target"),
                            cobblemonResource("crunch_targetrocks"),
                            cobblemonResource("nastyplot_actorcloud")
                        )
                        spawnBestParticle(world, targetPos, darkParticles)
                    }
                }
            }
            "fairy" -> {
                if (Math.random() < 0.2) {
                    target.method_6092(
                        class_1293(class_1294.field_5911, duration / 2, 0)
                    )
                    if (world is class_3218) {
                        val fairyParticles = listOf(
                            cobblemonResource("infatuate_actor"),
                            cobblemonResource("infatuate_actorresidual")
                        )
                        spawnBestParticle(world, targetPos, fairyParticles)
                    }
                }
            }
        }
    }

    // Moves that buff the user instead of affecting the target
    private val SELF_BUFF_MOVES = setOf(
        "swordsdance", "dragondance", "nastyplot", "bulkup", "calmmind",
        "agility", "quiverdance", "shellsmash", "irondefense", "rockpolish",
        "recover", "roost", "synthesis", "moonlight", "protect", "rest"
    )

    /**
     * Exact, case-sensitive match against the lowercase names above. Names with capitals or spaces
     * are not recognised.
     */
    private fun isSelfBuffMove(moveName: String): Boolean {
        return moveName in SELF_BUFF_MOVES
    }

    /**
     * A name outside the branches below applies nothing. Every name in SELF_BUFF_MOVES has a
     * branch.
     */
    private fun applySelfBuff(player: class_3222, moveName: String, pokemonLevel: Int) {
        // Scales with pokemonLevel: level 50 gives 200 + 200 = 400.
        val duration = 200 + pokemonLevel * 4 // 10+ seconds

        when (moveName) {
            "swordsdance" -> {
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 1)
                )
            }
            "nastyplot" -> {
                // Gets the same effect and strength as swordsdance.
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 1)
                )
            }
            "dragondance" -> {
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 0)
                )
                player.method_6092(
                    class_1293(class_1294.field_5904, duration, 0)
                )
            }
            "bulkup" -> {
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 0)
                )
                player.method_6092(
                    class_1293(class_1294.field_5907, duration, 0)
                )
            }
            "calmmind" -> {
                // Gets the same pair as bulkup.
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 0)
                )
                player.method_6092(
                    class_1293(class_1294.field_5907, duration, 0)
                )
            }
            "agility", "rockpolish" -> {
                player.method_6092(
                    class_1293(class_1294.field_5904, duration, 1)
                )
            }
            "recover", "roost", "synthesis", "moonlight" -> {
                // Healing moves last half the scaled duration: level 50 gives 200.
                player.method_6092(
                    class_1293(class_1294.field_5924, duration / 2, 1)
                )
            }
            "irondefense" -> {
                player.method_6092(
                    class_1293(class_1294.field_5907, duration, 1)
                )
            }
            "protect" -> {
                // Fixed at 40 with the highest third argument used here, so pokemonLevel has no
                // effect on it.
                player.method_6092(
                    class_1293(class_1294.field_5907, 40, 4)
                )
            }
            "quiverdance" -> {
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 0)
                )
                player.method_6092(
                    class_1293(class_1294.field_5904, duration, 0)
                )
                player.method_6092(
                    class_1293(class_1294.field_5907, duration, 0)
                )
            }
            "shellsmash" -> {
                // Both effects use strength 1, unlike dragondance, which uses 0.
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 1)
                )
                player.method_6092(
                    class_1293(class_1294.field_5904, duration, 1)
                )
            }
            "rest" -> {
                // Rest uses fixed durations (100 and 60) regardless of pokemonLevel. Both effects
                // are applied in one call.
                player.method_6092(
                    class_1293(class_1294.field_5924, 100, 2)
                )
                player.method_6092(
                    class_1293(class_1294.field_5909, 60, 3)
                )
            }
        }
    }
}
