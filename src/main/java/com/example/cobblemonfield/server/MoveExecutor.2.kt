package com.example.cobblemonfield.server

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.categories.DamageCategories
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.class_1308
import net.minecraft.class_1309
import net.minecraft.class_1429
import net.minecraft.class_1569
import net.minecraft.class_1588
import net.minecraft.class_1657
import net.minecraft.class_2183
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3222

class MoveExecutor {
    companion object {
        // Cache for Cobblemon particle resources
        private val actorParticleCache = ConcurrentHashMap<String, List<class_2960>>()
        private val targetParticleCache = ConcurrentHashMap<String, List<class_2960>>()

        // Body part categories for more realistic particle origins.
        private val MOUTH_MOVES: Set<String>
        private val HAND_MOVES: Set<String>
        private val BITE_MOVES: Set<String>
        private val TAIL_MOVES: Set<String>
        private val FOOT_MOVES: Set<String>
    }

    /**
     * Select optimal particle locators based on move type and appearance
     * Returns list of locators in priority order
     */
    private fun getOptimalParticleLocators(pokemonEntity: PokemonEntity, move: Move? = null): List<String> {
        // With no move, the locators fall back to root and then middle.
        if (move == null) return listOf("root", "middle")
        
        // The normalized name is what the move sets and the particle caches are keyed on.
        val moveName = normalizeMoveName(move.name)
        val moveType = move.type.name.lowercase()
        val isSpecial = move.damageCategory == DamageCategories.SPECIAL

        // The first matching branch wins. A special move of a listed type takes the special
        // locator even if it is also in the bite, hand, tail or foot sets.
        return when {
            // Mouth moves: special locator first.
            moveName in MOUTH_MOVES -> listOf("special", "target")

            // Special moves of these types also start from the special locator.
            isSpecial && moveType in listOf("fire", "ice", "electric", "water", "dragon", "psychic", "ghost", "dark", "poison") -> listOf("special", "target")

            moveType == "electric" && isSpecial -> listOf("middle", "target")

            // Bite/Fang moves: particles come from the mouth / fang area.
            moveName in BITE_MOVES -> listOf("target", "middle")

            // Punch / chop moves: arm or hand.
            moveName in HAND_MOVES -> listOf("root", "target", "middle")

            // Tail-whip / sweep motions.
            moveName in TAIL_MOVES -> listOf("root", "target", "middle")

            // Jump / kick / foot strikes: lower-body.
            moveName in FOOT_MOVES -> listOf("root", "target", "middle")

            // Physical attack: use root (feet) - nearest to where pokemon stands
            move.damageCategory == DamageCategories.PHYSICAL -> listOf("root", "target", "middle")

            // Status moves: use middle (center mass) - buffs
            move.damageCategory == DamageCategories.STATUS -> listOf("middle", "root")

            // Default: try root first, then middle, then target.
            else -> listOf("root", "middle", "target")
        }
    }
    
    /**
     * Get the look direction vector for a Pokémon based on its head yaw and pitch.
     * Used for beam direction and mouth-position offsets.
     */
    private fun getPokemonLookDirection(pokemonEntity: PokemonEntity): class_243 {
        // Both angles are negated so that yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), and a
        // positive pitch gives a negative y. The components already have length 1 for any angles.
        val yawRad = Math.toRadians(-pokemonEntity.field_6241.toDouble())
        val pitchRad = Math.toRadians(-pokemonEntity.method_36455().toDouble())
        
        return class_243(
            sin(yawRad) * cos(pitchRad),
            sin(pitchRad),
            cos(yawRad) * cos(pitchRad)
        ).method_1029()
    }
    
    /**
     * Get Pokémon's mouth position - just in front of its center, slightly below eye height.
     * Computed analytically to avoid unreliable locator name guessing.
     */
    private fun getPokemonMouthPosition(pokemonEntity: PokemonEntity): class_243 {
        val basePos = pokemonEntity.method_19538()
        val direction = getPokemonLookDirection(pokemonEntity)
        val width = pokemonEntity.method_17681()
        // Eye height: try species data, fall back to 0.75 * total height
        val eyeHeight = try {
            pokemonEntity.pokemon.species.eyeHeight(pokemonEntity)
        } catch (e: Throwable) {
            pokemonEntity.method_17682() * 0.75f
        }
        // Slightly below eye level for the mouth, pushed forward proportional to hitbox width
        val mouthHeight = eyeHeight * 0.85f
        // Only the horizontal parts of the look direction push the mouth forward, so pitch never
        // changes its height. Example: width 0.6 gives an offset of 0.6 * 0.45 + 0.15 = 0.42.
        val mouthOffset = width * 0.45 + 0.15  // always in front of face
        return class_243(
            basePos.field_1352 + direction.field_1352 * mouthOffset,
            basePos.field_1351 + mouthHeight,
            basePos.field_1350 + direction.field_1350 * mouthOffset
        )
    }

    /**
     * Get the beam/originating position (mouth) and look direction for any Pokémon.
     */
    private fun getBeamOrigin(pokemonEntity: PokemonEntity): Pair<class_243, class_243> {
        // The direction is computed again from the same entity state, so it matches the one used
        // for the mouth offset.
        val mouthPos  = getPokemonMouthPosition(pokemonEntity)
        val direction = getPokemonLookDirection(pokemonEntity)
        return Pair(mouthPos, direction)
    }

private fun resolveTarget(clickedTarget: class_1309?, potentialTargets: List<class_1309>): class_1309? {
        // A clicked target wins only while it is alive. Otherwise the first living candidate is
        // used, and null is returned if there is none.
        return if (clickedTarget != null && clickedTarget.method_5805()) {
            clickedTarget
        } else {
            potentialTargets.firstOrNull { it.method_5805() }
        }
    }

    /**
     * Face Pokémon toward the resolved target, or toward a point five blocks along the player's look direction.
     * If that fails, sets the yaw directly from the horizontal offset to the target.
     */
    private fun facePokemonTowardTarget(pokemonEntity: PokemonEntity, player: class_3222, clickedTarget: class_1309?, potentialTargets: List<class_1309>) {
        try {
            val resolvedTarget = resolveTarget(clickedTarget, potentialTargets)
            val targetPos = if (resolvedTarget != null) {
                // Aims at half the target's height above its position rather than at its feet.
                resolvedTarget.method_19538().method_1031(0.0, resolvedTarget.method_17682() / 2.0, 0.0)
            } else {
                val lookDir = player.method_5720()
                pokemonEntity.method_19538().method_1019(lookDir.method_1021(5.0))
            }

            // Yaw is set here first, so the body and previous yaw below copy the new facing. A
            // previous yaw equal to the current one leaves no old angle to turn from.
            pokemonEntity.method_5702(class_2183.class_2184.field_9851, targetPos)

            // Align body yaw and previous yaw with the new facing.
            pokemonEntity.field_6283 = pokemonEntity.method_36454()
            pokemonEntity.field_5982 = pokemonEntity.method_36454()

            if (resolvedTarget != null) {
                // The 360 and 90 limits let the look control reach the target in one step instead
                // of turning gradually.
                pokemonEntity.method_5988().method_6226(resolvedTarget, 360.0f, 90.0f)
            } else {
                pokemonEntity.method_5988().method_20248(targetPos.field_1352, targetPos.field_1351, targetPos.field_1350)
            }
        } catch (e: Throwable) {
            // This runs only if the normal facing call throws. It sets yaw from the horizontal
            // offset alone and leaves pitch unchanged.
            try {
                val pokemonPos = pokemonEntity.method_19538()
                val targetPos = if (clickedTarget != null && clickedTarget.method_5805()) {
                    clickedTarget.method_19538()
                } else if (potentialTargets.isNotEmpty()) {
                    potentialTargets.first().method_19538()
                } else {
                    val lookDir = player.method_5720()
                    pokemonPos.method_1019(lookDir.method_1021(5.0))
                }

                val dx = targetPos.field_1352 - pokemonPos.field_1352
                val dz = targetPos.field_1350 - pokemonPos.field_1350
                // The atan2 result is negated to match the yaw convention used above. A target
                // straight along +Z gives yaw 0, and a target along +X (dx 1, dz 0) gives -90.
                val targetYaw = (-(atan2(dx, dz) * 180.0 / PI)).toFloat()

                pokemonEntity.method_36456(targetYaw)
                pokemonEntity.field_6283 = targetYaw
                pokemonEntity.field_6241 = targetYaw
            } catch (e2: Throwable) {
                // Rotation failures are only logged at debug level, so the move carries on
                // unrotated.
                CobblemonFieldMod.LOGGER.debug("Could not rotate Pokemon: ${e2.message}")
            }
        }
    }

    /**
     * Move Pokémon toward target if needed
     */
    private fun movePokemonTowardTarget(pokemonEntity: PokemonEntity, target: class_1309, desiredDistance: Double) {
        try {
            val dist = pokemonEntity.method_5739(target)
            // Navigation starts only beyond the desired distance, at speed 1.25. A target that is
            // already close leaves the Pokémon where it is.
            if (dist > desiredDistance) {
                pokemonEntity.navigation.method_6335(target, 1.25)
            }
        } catch (e: Throwable) {
            // A navigation failure is logged and ignored, so the move is not blocked by it.
            CobblemonFieldMod.LOGGER.debug("Could not navigate Pokemon: ${e.message}")
        }
    }

    /**
     * Stop Pokémon navigation safely
     */
    private fun stopPokemonNavigation(pokemonEntity: PokemonEntity) {
        try {
            // Any error while stopping is swallowed, so this never throws.
            pokemonEntity.navigation.method_6340()
        } catch (e: Throwable) {}
    }

    /**
     * Start beam at Pokémon's mouth.
     * Mouth position: basePos + beamDir * (width * 0.45 + 0.15), at 0.85 of eye height.
     */
    private fun getBeamStartPosition(pokemonEntity: PokemonEntity, beamDir: class_243): class_243 {
        // Uses the same offsets as getPokemonMouthPosition, but along the given beam direction
        // instead of the look direction. Keep the constants of both in step.
        val basePos = pokemonEntity.method_19538()
        val width = pokemonEntity.method_17681()
        val eyeHeight = try {
            pokemonEntity.pokemon.species.eyeHeight(pokemonEntity)
        } catch (e: Throwable) {
            pokemonEntity.method_17682() * 0.75f
        }
        // Mouth height similar to particle positions - slightly below eye level
        val mouthHeight = eyeHeight * 0.85f
        val mouthOffset = width * 0.45 + 0.15
        
        return class_243(
            basePos.field_1352 + beamDir.field_1352 * mouthOffset,
            basePos.field_1351 + mouthHeight,
            basePos.field_1350 + beamDir.field_1350 * mouthOffset
        )
    }

private fun isValidTarget(entity: class_1309, player: class_3222, pokemonEntity: PokemonEntity): Boolean {
        // Don't target self or player
        if (entity == player || entity == pokemonEntity) return false
        // Dead entities are rejected whatever the config allows.
        if (!entity.method_5805()) return false

        // The first matching type decides, so an entity of several listed types takes the earliest
        // setting. Any other living entity falls under the mob damage setting.
        return when (entity) {
            is class_1657                     -> FieldMoveConfig.ALLOW_PVP_DAMAGE.get()
            is PokemonEntity                  -> FieldMoveConfig.ALLOW_POKEMON_DAMAGE.get()
            is class_1569                     -> FieldMoveConfig.ALLOW_MOB_DAMAGE.get()
            is class_1588                     -> FieldMoveConfig.ALLOW_MOB_DAMAGE.get()
            is class_1429                     -> FieldMoveConfig.ALLOW_ANIMAL_DAMAGE.get()
            is class_1308                     -> FieldMoveConfig.ALLOW_MOB_DAMAGE.get()
            else                              -> FieldMoveConfig.ALLOW_MOB_DAMAGE.get()
        }
    }

    /**
     * Returns the possibly boosted damage together with whether it was a critical hit.
     */
    private fun calculateDamageWithCrit(pokemon: Pokemon, move: Move, target: class_1309): Pair<Float, Boolean> {
        var damage = DamageCalculator.calculateDamage(pokemon, move, target)
        
        // Critical hit check
        val critChance = FieldMoveConfig.CRITICAL_HIT_CHANCE.get()
        // nextDouble is in [0, 1), so a chance of 0 never crits and a chance of 1 or more always
        // crits.
        val isCritical = Random.nextDouble() < critChance
        
        if (isCritical) {
            // The multiplier scales the already calculated damage. Example: 10 damage with a
            // multiplier of 1.5 becomes 15.
            damage *= FieldMoveConfig.CRITICAL_HIT_MULTIPLIER.get().toFloat()
        }
        
        return Pair(damage, isCritical)
    }

    /**
     * Candidate Cobblemon particle ids for a move, followed by its type particles; cached per move name.
     */
    private fun getCobblemonMoveParticles(move: Move, isActor: Boolean): List<class_2960> {
        val moveName = normalizeMoveName(move.name)
        // Actor and target lists are cached separately because the same name yields different ids
        // for each.
        val cache = if (isActor) actorParticleCache else targetParticleCache

        // Entries are never removed, so each normalized name is built once and then served from
        // the cache.
        cache[moveName]?.let { return it }

        val particles = mutableListOf<class_2960>()

        if (isActor) {
            // The order here is the priority order callers try. None of these ids is checked for
            // existence when the list is built.
            particles.add(cobblemonResource("${moveName}_actor"))
            particles.add(cobblemonResource("${moveName}_actorbolts"))
            particles.add(cobblemonResource("${moveName}_actorsparks"))
            particles.add(cobblemonResource("${moveName}_actorjump"))
            particles.add(cobblemonResource("${moveName}_actorjumpline"))
            particles.add(cobblemonResource("${moveName}_actorland"))
            particles.add(cobblemonResource("${moveName}_actorboost"))
            particles.add(cobblemonResource("${moveName}_actorquake"))
            particles.add(cobblemonResource("${moveName}_actorspark"))
            particles.add(cobblemonResource("${moveName}_actor_dust"))
            particles.add(cobblemonResource("${moveName}_actor_smoke"))
            particles.add(cobblemonResource("${moveName}_actoremit"))
            particles.add(cobblemonResource("${moveName}_actorfrost"))
            particles.add(cobblemonResource("${moveName}_actorpilot"))
            particles.add(cobblemonResource("${moveName}_actorspray"))
            particles.add(cobblemonResource("${moveName}_actorsparkle"))
            particles.add(cobblemonResource("${moveName}_actorfling"))
            particles.add(cobblemonResource("${moveName}_actortrail"))
            particles.add(cobblemonResource("${moveName}_actorhit"))
            particles.add(cobblemonResource("${moveName}_actorburst"))
            particles.add(cobblemonResource("${moveName}_actorcinder"))
            particles.add(cobblemonResource("${moveName}_actorlava"))
            particles.add(cobblemonResource("${moveName}_actorsmoke"))
            particles.add(cobblemonResource("${moveName}_actorspume"))
            particles.add(cobblemonResource("${moveName}_actorcloud"))
            particles.add(cobblemonResource("${moveName}_actorquestion"))
            particles.add(cobblemonResource("${moveName}_actorbigspray"))
            particles.add(cobblemonResource("${moveName}_actorpop"))
            particles.add(cobblemonResource("${moveName}_dashlines"))
            particles.add(cobblemonResource("${moveName}_dust"))
            particles.add(cobblemonResource("${moveName}_charge"))
            particles.add(cobblemonResource("${moveName}_fire"))
            particles.add(cobblemonResource("${moveName}_firesparks"))
            particles.add(cobblemonResource("${moveName}_froth"))
            particles.add(cobblemonResource("${moveName}_bubbles"))
            particles.add(cobblemonResource("${moveName}_pop"))
            particles.add(cobblemonResource("${moveName}_aura"))
            particles.add(cobblemonResource("${moveName}_hand"))
            particles.add(cobblemonResource("${moveName}_actoregg"))
        } else {
            particles.add(cobblemonResource("${moveName}_target"))
            particles.add(cobblemonResource("${moveName}_targetburst"))
            particles.add(cobblemonResource("${moveName}_targetcut1"))
            particles.add(cobblemonResource("${moveName}_targetcut2"))
            particles.add(cobblemonResource("${moveName}_targetsparkle"))
            particles.add(cobblemonResource("${moveName}_targetimpact"))
            particles.add(cobblemonResource("${moveName}_targetsparks"))
            particles.add(cobblemonResource("${moveName}_target2"))
            particles.add(cobblemonResource("${moveName}_targetspark"))
            particles.add(cobblemonResource("${moveName}_targetrocks"))
            particles.add(cobblemonResource("${moveName}_targetsmoke"))
            particles.add(cobblemonResource("${moveName}_targetsizzle"))
            particles.add(cobblemonResource("${moveName}_impactfloor"))
            particles.add(cobblemonResource("${moveName}_impactspark"))
            particles.add(cobblemonResource("${moveName}_targetfloor"))
            particles.add(cobblemonResource("${moveName}_targetrumble"))
            particles.add(cobblemonResource("${moveName}_impact"))
            particles.add(cobblemonResource("${moveName}_impactdots"))
            particles.add(cobblemonResource("${moveName}_targetpop"))
            particles.add(cobblemonResource("${moveName}_targetbuild"))
            particles.add(cobblemonResource("${moveName}_targetfrost"))
            particles.add(cobblemonResource("${moveName}_targetcinder"))
            particles.add(cobblemonResource("${moveName}_target_linger"))
            particles.add(cobblemonResource("${moveName}_targetlinger"))
            particles.add(cobblemonResource("${moveName}_impactlinger"))
            particles.add(cobblemonResource("${moveName}_targetboom"))
            particles.add(cobblemonResource("${moveName}_targetfire"))
            particles.add(cobblemonResource("${moveName}_targetpoof"))
            particles.add(cobblemonResource("${moveName}_targetshards"))
            particles.add(cobblemonResource("${moveName}_ding"))
            particles.add(cobblemonResource("${moveName}_targetdust"))
        }

        // Type particles go last so they are tried only after every move-specific id.
        val typeParticles = getCobblemonTypeParticles(move.type.name, isActor)
        particles.addAll(typeParticles)

        // A copy is stored so the cached list is not the builder that was filled above.
        val result = particles.toList()
        cache[moveName] = result
        return result
    }

    private fun getCobblemonMoveParticle(move: Move, isUser: Boolean): class_2960 {
        // The list built above always holds the move's own first id, so the tackle id is used only
        // for an empty list.
        return getCobblemonMoveParticles(move, isUser).firstOrNull()
            ?: cobblemonResource("tackle${if (isUser) "_actor" else "_target"}")
    }
}
