package com.example.cobblemonfield.server

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.cobblemonResource
import net.minecraft.class_1293
import net.minecraft.class_1294
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222

object MoveExecutor {
    /**
     * 根据招式名称应用异常状态，未匹配时按招式属性处理
     */
    private fun applyDebuff(target: class_1309, moveName: String, moveType: String, pokemonLevel: Int) {
        // 状态时长：基础5秒 + 宝可梦等级加成（每级+0.1秒）
        val duration = 100 + pokemonLevel * 2
        
        val level = target.method_37908()
        // Particles anchor at the target's position raised by half of method_17682().
        val pos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)
        
        when (moveName) {
            // 麻痹类
            "thunderwave", "stunspore", "glare" -> {
                target.method_6092(class_1293(class_1294.field_5909, duration, 2))
                // The effect is applied on any level, but particles only appear when the level is
                // a class_3218.
                if (level is class_3218) {
                    spawnBestParticle(level, pos, listOf(
                        cobblemonResource("paralysis_actor"),
                        cobblemonResource("paralysis_passive"),
                        cobblemonResource("impact_electric")
                    ))
                }
            }
            
            // 睡眠类
            "sleeppowder", "hypnosis", "sing", "spore" -> {
                // Both effects share one duration. The first is the paralysis group's effect but
                // with third argument 3 instead of 2.
                target.method_6092(class_1293(class_1294.field_5909, duration, 3))
                target.method_6092(class_1293(class_1294.field_5919, duration, 0))
                if (level is class_3218) {
                    spawnBestParticle(level, pos, listOf(
                        cobblemonResource("sleep_actor"),
                        cobblemonResource("sleep_actorresidual"),
                        cobblemonResource("hypnosis_target"),
                        cobblemonResource("sleeppowder"),
                        cobblemonResource("spore")
                    ))
                }
            }
            
            // 中毒类
            "toxic", "poisonpowder" -> {
                target.method_6092(class_1293(class_1294.field_5899, duration, 1))
                if (level is class_3218) {
                    spawnBestParticle(level, pos, listOf(
                        cobblemonResource("toxpoison_actor"),
                        cobblemonResource("toxpoison_passive"),
                        cobblemonResource("poison_actor"),
                        cobblemonResource("impact_poison")
                    ))
                }
            }
            
            // 灼烧类
            "willowisp" -> {
                // This branch passes duration / 20f instead of an effect instance, so 200 ticks
                // becomes 10.0.
                target.method_5639(duration / 20f)
                if (level is class_3218) {
                    spawnBestParticle(level, pos, listOf(
                        cobblemonResource("burn_actor"),
                        cobblemonResource("burn_actorresidual"),
                        cobblemonResource("willowisp_target"),
                        cobblemonResource("impact_fire")
                    ))
                }
            }
            
            // 混乱类
            "confuseray", "sweetkiss" -> {
                target.method_6092(class_1293(class_1294.field_5916, duration, 0))
                if (level is class_3218) {
                    spawnBestParticle(level, pos, listOf(
                        cobblemonResource("confused_actor"),
                        cobblemonResource("confused_bird2"),
                        cobblemonResource("confused_bird3"),
                        cobblemonResource("confused_bird4")
                    ))
                }
            }
            
            // 迷恋类
            "attract", "lovelyness" -> {
                // This branch only spawns particles and applies no effect to the target.
                if (level is class_3218) {
                    spawnBestParticle(level, pos, listOf(
                        cobblemonResource("infatuate_actor"),
                        cobblemonResource("infatuate_actorresidual"),
                        cobblemonResource("cherry_leaves")
                    ))
                }
            }
            
            else -> {
                // 根据属性给予通用debuff
                when (moveType) {
                    "poison" -> {
                        target.method_6092(class_1293(class_1294.field_5899, duration, 0))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("poison_passive"),
                                cobblemonResource("impact_poison")
                            ))
                        }
                    }
                    "psychic" -> {
                        // Integer division drops the remainder, so a duration of 200 gives 66
                        // ticks.
                        target.method_6092(class_1293(class_1294.field_5916, duration / 3, 0))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("confused_actor"),
                                cobblemonResource("impact_psychic")
                            ))
                        }
                    }
                    "electric" -> {
                        // Half the duration (200 becomes 100), with the same third argument 2 as
                        // the named paralysis moves.
                        target.method_6092(class_1293(class_1294.field_5909, duration / 2, 2))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("paralysis_passive"),
                                cobblemonResource("impact_electric")
                            ))
                        }
                    }
                    "ice" -> {
                        target.method_6092(class_1293(class_1294.field_5909, duration, 1))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("impact_ice"),
                                cobblemonResource("icebeam_targetfrost")
                            ))
                        }
                    }
                    "dark" -> {
                        // Half the duration, using the same effect as the second one in the sleep
                        // group.
                        target.method_6092(class_1293(class_1294.field_5919, duration / 2, 0))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("impact_dark")
                            ))
                        }
                    }
                    "fairy" -> {
                        // The fairy, ghost and grass types only spawn particles. Any type not
                        // listed falls through with neither an effect nor particles.
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("impact_fairy"),
                                cobblemonResource("cherry_leaves")
                            ))
                        }
                    }
                    "ghost" -> {
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("impact_ghost")
                            ))
                        }
                    }
                    "grass" -> {
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("impact_grass"),
                                cobblemonResource("leechseed_target")
                            ))
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The comparison is strict, so a value equal to serverTick returns false.
     */
    private fun canSendParticleLambda1(serverTick: Int, it: Int): Boolean {
        return it < serverTick
    }

    /**
     * Every class_3222 passes, so this filter narrows nothing.
     */
    private fun spawnBestParticleLambda5(it: class_3222): Boolean {
        return true
    }

    /**
     * Every class_3222 passes, so this filter narrows nothing.
     */
    private fun spawnBestEntityParticleLambda9(it: class_3222): Boolean {
        return true
    }

    /**
     * Every class_3222 passes, so this filter narrows nothing.
     */
    private fun playPokemonAnimationLambda48(it: class_3222): Boolean {
        return true
    }

    /**
     * 在指定方向查找目标（排除已点击的目标）
     */
    private fun findTargetsInDirectionLambda56(clickedTarget: class_1309, player: class_3222,
                                               pokemonEntity: PokemonEntity, entity: class_1297): Boolean {
        // The type check comes first so that isValidTarget receives a class_1309. The clicked
        // target is left out by inequality.
        return entity is class_1309 && entity != clickedTarget
                && isValidTarget(entity, player, pokemonEntity)
    }

    private fun findTargetsInDirectionLambda60(player: class_3222, pokemonEntity: PokemonEntity,
                                               entity: class_1297): Boolean {
        // Same test as Lambda56, but without leaving out a clicked target.
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private fun executeRangedMoveInternalLambda66(player: class_3222, pokemonEntity: PokemonEntity,
                                                  entity: class_1297): Boolean {
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private fun executeRangedMoveInternalLambda69(player: class_3222, pokemonEntity: PokemonEntity,
                                                  entity: class_1297): Boolean {
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    /**
     * Every class_3222 passes, so this filter narrows nothing.
     */
    private fun spawnCobblemonProjectileTrailLambda73(it: class_3222): Boolean {
        return true
    }

    /**
     * 执行近战招式内部实现
     */
    private fun executeMeleeMoveInternalLambda77(player: class_3222, pokemonEntity: PokemonEntity,
                                                 entity: class_1297): Boolean {
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private fun executeMeleeMoveInternalLambda80(player: class_3222, pokemonEntity: PokemonEntity,
                                                 lookAngle: class_243, entity: class_1297): Boolean {
        if (entity is class_1309 && isValidTarget(entity, player, pokemonEntity)) {
            // The direction is measured from pokemonEntity's position, not the player's, and is
            // normalized in all three axes before the horizontal parts are used.
            val toTarget = entity.method_19538().method_1020(pokemonEntity.method_19538()).method_1029()
            // 水平方向点积，只保留大致位于朝向前方的目标
            val dot = lookAngle.field_1352 * toTarget.field_1352 + lookAngle.field_1350 * toTarget.field_1350
            // The threshold also lets through targets somewhat behind the side line. When both
            // vectors are horizontal and of unit length, anything within about 107 degrees of the
            // facing passes. Height is left out of the sum, so a target straight above or below
            // gives a dot near 0 and is kept.
            return dot > -0.3
        }
        return false
    }

    private fun executeStatusMoveInternalLambda82(player: class_3222, pokemonEntity: PokemonEntity,
                                                  entity: class_1297): Boolean {
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private enum class MovementState {
        GROUNDED,
        FLYING,
        HOVERING,
        SWIMMING,
        FLOATING
    }
}
