/*
 * Runs a Pokémon's field move for a player: execute faces and moves the Pokémon toward a resolved
 * target, schedules a cry, an animation and actor effects, then hands off by damage category to a
 * delayed executor. Special moves find their hit with a raycast in 0.5-block steps, physical moves
 * with a box sweep, and status moves with buffs on the player or debuffs in an area. The particle
 * helpers try candidate ids in order and stop at the first whose packets go out without throwing,
 * and every send draws on a per-player, per-tick budget. Caches, tick counters and effect
 * timestamps live in object-level maps that cleanupPlayer and clearAll reset.
 */
package com.example.cobblemonfield.server

import com.cobblemon.mod.common.CobblemonNetwork
import com.cobblemon.mod.common.CobblemonSounds
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.categories.DamageCategories
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.animation.PlayPosableAnimationPacket
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.class_1293
import net.minecraft.class_1294
import net.minecraft.class_1297
import net.minecraft.class_1308
import net.minecraft.class_1309
import net.minecraft.class_1429
import net.minecraft.class_1569
import net.minecraft.class_1588
import net.minecraft.class_1657
import net.minecraft.class_2183
import net.minecraft.class_2338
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
 * Holds all state in object-level fields. The mutable ones are ConcurrentHashMaps, so calls from
 * different threads share one set of counters and caches. The immutable move-name sets drive which
 * particle, locator and status paths a move takes. The sets hold normalized names, so callers
 * compare them against normalizeMoveName output.
 */
object MoveExecutor {

    /**
     * Produced only by getMovementState. execute reads it only to decide whether the Pokémon is
     * airborne (FLYING or HOVERING). SWIMMING and FLOATING are reported but are handled the same
     * way as GROUNDED by the shown code.
     */
    private enum class MovementState {
        GROUNDED,
        FLYING,
        HOVERING,
        SWIMMING,
        FLOATING
    }

    /**
     * Used as all three extents of the box built around an effect position or entity when
     * collecting recipients for particle and animation packets.
     */
    private const val PACKET_BROADCAST_RANGE = 48.0


    /**
     * Outer key is the player's UUID from method_5667. The inner map goes from server tick to the
     * number of packets already allowed in that tick. canSendParticle prunes older ticks on every
     * call, so the inner map normally holds only the current tick. Outer entries stay until
     * cleanupPlayer or clearAll removes them.
     */
    private val playerTickPacketCounts = ConcurrentHashMap<UUID, ConcurrentHashMap<Int, Int>>()
    /**
     * One budget shared by every packet path that calls canSendParticle: position particles,
     * entity particles, projectile trails and animations. For example, if a move triggers ten
     * sends to one player in a single tick, the ninth and tenth are skipped for that player only.
     */
    private const val MAX_PACKETS_PER_PLAYER_PER_TICK = 8

    /**
     * Maps each raw move name seen to its normalized form. It grows by one entry per distinct raw
     * name and is emptied only by clearAll.
     */
    private val normalizedNameCache = ConcurrentHashMap<String, String>()

    /**
     * Keyed by normalized move name. Each cached list also holds the type-based candidates of the
     * Move that first filled the entry, so later moves with the same normalized name get that same
     * list.
     */
    private val actorParticleCache = ConcurrentHashMap<String, List<class_2960>>()
    /**
     * Target-side counterpart of actorParticleCache, filled by getCobblemonMoveParticles when
     * isActor is false. It has the same key rule and is filled independently.
     */
    private val targetParticleCache = ConcurrentHashMap<String, List<class_2960>>()
    /**
     * Filled only by getCobblemonProjectileParticles and keyed by normalized move name, like the
     * other two caches.
     */
    private val projectileParticleCache = ConcurrentHashMap<String, List<class_2960>>()

    /**
     * Moves known to have actor-side particle effects.
     */
    private val MOVES_WITH_CONFIRMED_ACTOR_PARTICLES = setOf(
        "ember", "flamethrower", "fireblast", "flamecharge", "flamewheel",
        "firespin", "flameburst", "lavaplume", "eruption", "mysticalfire",
        "firepunch", "willowisp",
        "watergun", "waterpulse", "bubble", "bubblebeam",
        "watersport",
        "thundershock", "thunderbolt", "thunder",
        "thunderwave", "thunderpunch",
        "icebeam", "iceshard", "icywind", "powdersnow",
        "frostbreath", "icepunch", "aurorabeam",
        "absorb", "megadrain", "gigadrain", "razorleaf", "seedbomb",
        "leechseed", "synthesis", "magicalleaf", "acid", "acidspray",
        "sludge", "sludgebomb", "poisongas", "poisonpowder", "poisonfang",
        "toxic",
        "closecombat", "seismictoss", "bulletpunch", "bulldoze", "mudbomb",
        "mudsport", "sandattack",
        "aerialace",
        "confusion", "psybeam", "psychic", "hypnosis",
        "amnesia", "kinesis", "stringshot",
        "infestation", "leechlife", "rockthrow",
        "shadowball", "shadowclaw", "lick",
        "dragonclaw",
        "bite", "crunch", "pursuit",
        "nastyplot",
        "bulletpunch",
        "swordsdance",
        "tackle", "scratch", "pound", "bodyslam",
        "stomp",
        "quickattack", "hornattack", "hyperfang", "superfang",
        "doubleteam", "minimize", "leer", "scaryface", "tailwhip",
        "return",
        "frustration",
        "explosion",
        "present",
        "populationbomb",
        "eggbomb",
        "growl",
        "withdraw",
        "cottonguard",
        "protect",
        "sing",
        "sleeppowder",
        "stunspore",
        "spore",
        "powder",
        "ragepowder",
        "smokescreen",
        "mist",
        "haze"
    )

    /**
     * Moves known to have target-side particle effects.
     */
    private val MOVES_WITH_CONFIRMED_TARGET_PARTICLES = setOf(
        "ember", "flamethrower", "fireblast", "firespin", "eruption",
        "bubble", "bubblebeam", "waterpulse",
        "thundershock", "thunderbolt", "thunder",
        "icebeam", "aurorabeam", "icywind", "frostbreath",
        "absorb", "razorleaf", "magicalleaf", "acid", "acidspray",
        "sludge", "sludgebomb", "toxic",
        "closecombat", "seismictoss", "bulletpunch", "bulldoze",
        "aerialace",
        "confusion", "psybeam",
        "shadowball", "shadowclaw",
        "dragonclaw",
        "bite", "crunch",
        "tackle", "bodyslam", "stomp", "eggbomb"
    )

    /**
     * Moves performed with the mouth (breath, beam and sound moves).
     */
    private val MOUTH_MOVES = setOf(
        "flamethrower", "fireblast", "ember", "firespin", "heatwave",
        "inferno", "mysticalfire", "lavaplume", "eruption", "overheat", "blueflare",
        "icebeam", "blizzard", "frostbreath", "icywind", "powdersnow",
        "aurorabeam", "glaciate",
        "thunderbolt", "thunder", "thundershock", "discharge", "zapcannon", "chargebeam",
        "hydropump", "watergun", "scald", "surf", "bubblebeam",
        "bubble", "waterpulse", "brine",
        "hyperbeam", "gigaimpact", "solarbeam", "technoblast",
        "dragonbreath", "dragonpulse", "dracometeor", "dragonrage",
        "moonblast", "dazzlinggleam", "darkpulse", "shadowball",
        "energyball", "leafstorm", "sludgebomb", "sludge", "acid",
        "acidspray", "venoshock", "belch", "sludgewave",
        "psychic", "psybeam", "confusion", "extrasensory", "dreameater", "futuresight",
        "flashcannon",
        "signalbeam",
        "bugbuzz",
        "roar", "growl", "sing", "screech",
        "hypervoice", "echoedvoice", "uproar",
        "snarl", "boomburst",
        "round", "perishsong", "metalsound"
    )

    /**
     * Moves performed with the hands, arms or claws.
     */
    private val HAND_MOVES = setOf(
        "scratch", "slash", "furyswipes", "nightslash",
        "xscissor", "crosschop", "karatechop", "brickbreak",
        "rocksmash", "hammerarm", "closecombat", "machpunch", "bulletpunch",
        "drainpunch", "focuspunch",
        "megapunch",
        "thunderpunch",
        "firepunch",
        "icepunch",
        "shadowclaw",
        "dragonclaw",
        "metalclaw", "honeclaws", "crushclaw", "psychocut",
        "leafblade",
        "aerialace", "airslash",
        "razorwind"
    )

    /**
     * Biting moves.
     */
    private val BITE_MOVES = setOf(
        "bite", "crunch", "superfang", "hyperfang",
        "poisonfang", "firefang", "icefang", "thunderfang",
        "psychicfangs", "leechlife", "bugbite"
    )

    /**
     * Moves performed with the tail.
     */
    private val TAIL_MOVES = setOf(
        "tailwhip", "irontail", "aquatail", "poisontail", "dragontail"
    )

    /**
     * Kicking and stomping moves.
     */
    private val FOOT_MOVES = setOf(
        "stomp", "megakick", "jumpkick", "highjumpkick",
        "lowkick", "blazekick", "tripleaxel", "triplekick", "rollingkick"
    )

    /**
     * Self-targeting stat-boosting, recovery and protection moves.
     */
    private val SELF_BUFF_MOVES = setOf(
        "swordsdance", "nastyplot", "dragondance", "quiverdance",
        "shellsmash", "calmmind", "bulkup", "irondefense",
        "agility", "rockpolish", "recover", "roost",
        "synthesis", "moonlight", "rest", "protect"
    )

    /**
     * Delays in server ticks, counted from when scheduleDelayed's queued task runs. The cry comes
     * first, at 2 ticks, ahead of any actor effect.
     */
    private const val CRY_DELAY_TICKS = 2
    /**
     * Physical moves show actor effects at tick 12. The strike resolves at tick 23, so there are
     * 11 ticks between the wind-up and the hit.
     */
    private const val MELEE_ACTOR_DELAY_TICKS = 12
    private const val MELEE_IMPACT_DELAY_TICKS = 23
    /**
     * Special moves show actor effects at tick 16 and fire the raycast at tick 30. That is 14
     * ticks later, which leaves time for the approach started in execute.
     */
    private const val RANGED_ACTOR_DELAY_TICKS = 16
    private const val RANGED_IMPACT_DELAY_TICKS = 30
    /**
     * Status moves use this one delay twice, for the actor effects scheduled in execute and for
     * executeStatusMoveDelayed. Both steps are aimed at the same tick.
     */
    private const val STATUS_EFFECT_DELAY_TICKS = 24

    /**
     * Drops only this player's packet counters. The name and particle caches are not per player,
     * and activeSpecialEffects is keyed by Pokémon UUID, so none of them are touched here.
     */
    fun cleanupPlayer(playerUuid: UUID) {
        playerTickPacketCounts.remove(playerUuid)
    }

    /**
     * Resets every mutable map in the object, including activeSpecialEffects. Afterwards the next
     * special effect for any Pokémon is allowed at once, and particle lists are rebuilt on demand.
     */
    fun clearAll() {
        activeSpecialEffects.clear()
        playerTickPacketCounts.clear()
        normalizedNameCache.clear()
        actorParticleCache.clear()
        targetParticleCache.clear()
        projectileParticleCache.clear()
    }

    // Limits particle packets to MAX_PACKETS_PER_PLAYER_PER_TICK per player per server tick.
    private fun canSendParticle(player: class_3222): Boolean {
        // If the server reference is null or the call throws, the tick is 0. All sends in that
        // state then share bucket 0, and the prune step below removes nothing because no key is
        // below 0.
        val serverTick = try {
            player.field_13995?.method_3780() ?: 0
        } catch (e: Throwable) {
            0
        }
        // Creates the player's inner map on first use. Keys are player UUIDs, so two players never
        // share a budget.
        val tickCounts = playerTickPacketCounts.getOrPut(player.method_5667()) { ConcurrentHashMap() }
        // Drop counters of earlier ticks
        tickCounts.keys.removeAll { it < serverTick }
        // A missing entry counts as zero sends. For example, the eighth send in a tick reads 7,
        // passes, and stores 8. The ninth reads 8 and is refused without changing the count.
        val count = tickCounts.getOrDefault(serverTick, 0)
        if (count >= MAX_PACKETS_PER_PLAYER_PER_TICK) {
            return false
        }
        tickCounts[serverTick] = count + 1
        return true
    }

    // Lowercases the name and strips underscores, spaces and hyphens.
    private fun normalizeMoveName(name: String): String =
        normalizedNameCache.getOrPut(name) {
            // Cached per raw name, so repeated calls cost one map lookup. Examples: "Fire_Blast"
            // and "fire blast" both become "fireblast", and "Will-O-Wisp" becomes "willowisp".
            // Normalizing a name that is already normalized returns it unchanged.
            name.lowercase(Locale.ROOT).replace("_", "").replace(" ", "").replace("-", "")
        }

    /**
     * Normalizes again before the lookup, so callers may pass either raw or normalized names and
     * get the same answer.
     */
    private fun hasSafeActorParticles(moveName: String): Boolean =
        MOVES_WITH_CONFIRMED_ACTOR_PARTICLES.contains(normalizeMoveName(moveName))

    /**
     * Like hasSafeActorParticles but checked against the target-side set. It decides whether hit
     * effects attach to the struck PokemonEntity or spawn at a fixed position.
     */
    private fun hasSafeTargetParticles(moveName: String): Boolean =
        MOVES_WITH_CONFIRMED_TARGET_PARTICLES.contains(normalizeMoveName(moveName))

    /**
     * Uses the current pose when it can be read. If reading it throws, the result is true when
     * method_24828 is false and method_5854 returns null.
     */
    private fun isFlying(pokemonEntity: PokemonEntity): Boolean =
        try {
            val poseType = pokemonEntity.getCurrentPoseType()
            PoseType.FLYING_POSES.contains(poseType)
        } catch (e: Throwable) {
            !pokemonEntity.method_24828() && pokemonEntity.method_5854() == null
        }

    /**
     * Checks for PoseType.HOVER. If the pose read throws, it falls back to isFlying combined with
     * the velocity's method_37267 value being below 0.1.
     */
    private fun isHovering(pokemonEntity: PokemonEntity): Boolean =
        try {
            pokemonEntity.getCurrentPoseType() == PoseType.HOVER
        } catch (e: Throwable) {
            isFlying(pokemonEntity) && pokemonEntity.method_18798().method_37267() < 0.1
        }

    /**
     * Uses the swimming pose set when the pose is readable; otherwise it uses method_5799 alone.
     */
    private fun isSwimming(pokemonEntity: PokemonEntity): Boolean =
        try {
            val poseType = pokemonEntity.getCurrentPoseType()
            PoseType.SWIMMING_POSES.contains(poseType)
        } catch (e: Throwable) {
            pokemonEntity.method_5799()
        }

    /**
     * GLIDE maps to FLYING, and any pose other than FLY, HOVER, SWIM, FLOAT or GLIDE counts as
     * GROUNDED. In the fallback, method_5799 is checked first, so an entity for which both
     * method_5799 is true and method_24828 is false reports SWIMMING.
     */
    private fun getMovementState(pokemonEntity: PokemonEntity): MovementState =
        try {
            when (pokemonEntity.getCurrentPoseType()) {
                PoseType.FLY -> MovementState.FLYING
                PoseType.HOVER -> MovementState.HOVERING
                PoseType.SWIM -> MovementState.SWIMMING
                PoseType.FLOAT -> MovementState.FLOATING
                PoseType.GLIDE -> MovementState.FLYING
                else -> MovementState.GROUNDED
            }
        } catch (e: Throwable) {
            if (pokemonEntity.method_5799()) MovementState.SWIMMING
            else if (!pokemonEntity.method_24828()) MovementState.FLYING
            else MovementState.GROUNDED
        }


    /**
     * Select optimal particle locators based on move type and appearance
     * Returns list of locators in priority order
     */
    private fun getOptimalParticleLocators(pokemonEntity: PokemonEntity, move: Move? = null): List<String> {
        // With no move there is nothing to classify, so the default pair is returned and the
        // entity particle attaches at root first, then middle.
        if (move == null) return listOf("root", "middle")
        
        val moveName = normalizeMoveName(move.name)
        // Type names are compared in lowercase against the literal strings below, so "Fire" and
        // "FIRE" both match "fire".
        val moveType = move.type.name.lowercase()
        val isSpecial = move.damageCategory == DamageCategories.SPECIAL

        // The first matching branch wins, so order matters. Examples: "shadowball" is in
        // MOUTH_MOVES and gets special, target. "bite" is physical dark, not special and not a
        // mouth move, so it reaches BITE_MOVES and gets target, middle. "firepunch" is physical
        // and falls through to HAND_MOVES, giving root, target, middle. A status move outside the
        // named sets reaches the STATUS branch and gets middle, root.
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
        // Negating yaw and pitch makes yaw 0 face +Z and yaw -90 face +X. For example, yaw 0 and
        // pitch 0 give (0, 0, 1). Yaw -90 gives sin(90°) = 1 on X, so (1, 0, 0). A positive pitch
        // gives a negative Y component.
        val yawRad = Math.toRadians(-pokemonEntity.field_6241.toDouble())
        val pitchRad = Math.toRadians(-pokemonEntity.method_36455().toDouble())
        
        // The three components already form a unit vector for any angles, so method_1029 leaves
        // the direction as computed.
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
        // Only the X and Z parts of the look direction are used, so looking up or down moves the
        // point forward but never changes its height. For example, width 1.0, eye height 1.2 and
        // facing (0, 0, 1) give an offset of 0.6 forward and 1.02 up from the feet.
        val basePos = pokemonEntity.method_19538()
        val direction = getPokemonLookDirection(pokemonEntity)
        // The hitbox width scales the forward push, so wider Pokémon get a mouth point further
        // from their center.
        val width = pokemonEntity.method_17681()
        // Eye height: try species data, fall back to 0.75 * total height
        val eyeHeight = try {
            // Uses the species' own eye height when the call succeeds; on any throwable it uses
            // three quarters of method_17682.
            pokemonEntity.pokemon.species.eyeHeight(pokemonEntity)
        } catch (e: Throwable) {
            pokemonEntity.method_17682() * 0.75f
        }
        // Slightly below eye level for the mouth, pushed forward proportional to hitbox width
        val mouthHeight = eyeHeight * 0.85f
        // Even at zero width the 0.15 constant keeps the point in front of the entity's position.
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
        // Both values come from the same head yaw and pitch. The first is the mouth point and the
        // second is the unit facing used to project beams from it.
        val mouthPos  = getPokemonMouthPosition(pokemonEntity)
        val direction = getPokemonLookDirection(pokemonEntity)
        return Pair(mouthPos, direction)
    }

/**
 * Prefers the clicked entity whenever it passes method_5805, without calling isValidTarget.
 * Otherwise it takes the first entry of potentialTargets that passes. findTargetsInDirection sorts
 * that list by distance, so this is normally the nearest. Returns null when neither yields a
 * target.
 */
private fun resolveTarget(clickedTarget: class_1309?, potentialTargets: List<class_1309>): class_1309? {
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
        // The main path aims at the target's mid-height. With no target it aims at a point five
        // blocks from the Pokémon along the player's look vector (method_5720). This method runs
        // once in execute and again at impact time in the ranged and melee executors.
        try {
            val resolvedTarget = resolveTarget(clickedTarget, potentialTargets)
            val targetPos = if (resolvedTarget != null) {
                // Adding half of method_17682 aims at the center of the target rather than its
                // feet.
                resolvedTarget.method_19538().method_1031(0.0, resolvedTarget.method_17682() / 2.0, 0.0)
            } else {
                val lookDir = player.method_5720()
                pokemonEntity.method_19538().method_1019(lookDir.method_1021(5.0))
            }

            // method_5702 rotates the entity toward targetPos using the anchor constant
            // class_2183.class_2184.field_9851. The two yaw fields below are then copied from
            // method_36454 so they match the result.
            pokemonEntity.method_5702(class_2183.class_2184.field_9851, targetPos)

            // Align body yaw and previous yaw with the new facing.
            pokemonEntity.field_6283 = pokemonEntity.method_36454()
            pokemonEntity.field_5982 = pokemonEntity.method_36454()

            if (resolvedTarget != null) {
                // The head controller (method_5988) is pointed at the entity itself when there is
                // one, with the 360 and 90 limits given here, or at the fixed point otherwise.
                pokemonEntity.method_5988().method_6226(resolvedTarget, 360.0f, 90.0f)
            } else {
                pokemonEntity.method_5988().method_20248(targetPos.field_1352, targetPos.field_1351, targetPos.field_1350)
            }
        } catch (e: Throwable) {
            // Runs only if any step above threw. It recomputes the target without the mid-height
            // offset. Unlike resolveTarget, it takes potentialTargets.first() without checking
            // method_5805.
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
                // Yaw is the negated atan2 of the horizontal offset, in degrees, which matches
                // getPokemonLookDirection. For example, a target one block along +X (dx 1, dz 0)
                // gives -90, and one along +Z gives 0.
                val targetYaw = (-(atan2(dx, dz) * 180.0 / PI)).toFloat()

                pokemonEntity.method_36456(targetYaw)
                pokemonEntity.field_6283 = targetYaw
                pokemonEntity.field_6241 = targetYaw
            } catch (e2: Throwable) {
                // If the fallback also throws, the Pokémon keeps its old rotation and the failure
                // is logged only at debug level.
                CobblemonFieldMod.LOGGER.debug("Could not rotate Pokemon: ${e2.message}")
            }
        }
    }

    /**
     * Move Pokémon toward target if needed
     */
    private fun movePokemonTowardTarget(pokemonEntity: PokemonEntity, target: class_1309, desiredDistance: Double) {
        // Starts navigation only when the Pokémon is farther than desiredDistance (method_5739),
        // at speed 1.25. It never stops it. The ranged and melee executors call
        // stopPokemonNavigation at impact time, while the status path leaves any started
        // navigation running.
        try {
            val dist = pokemonEntity.method_5739(target)
            if (dist > desiredDistance) {
                pokemonEntity.navigation.method_6335(target, 1.25)
            }
        } catch (e: Throwable) {
            CobblemonFieldMod.LOGGER.debug("Could not navigate Pokemon: ${e.message}")
        }
    }

    /**
     * Stop Pokémon navigation safely
     */
    private fun stopPokemonNavigation(pokemonEntity: PokemonEntity) {
        try {
            // Any throwable is swallowed, so a failure here never stops the impact code that
            // follows.
            pokemonEntity.navigation.method_6340()
        } catch (e: Throwable) {}
    }

    /**
     * Start beam at Pokémon's mouth.
     * Mouth position: basePos + beamDir * (width * 0.45 + 0.15), at 0.85 of eye height.
     */
    private fun getBeamStartPosition(pokemonEntity: PokemonEntity, beamDir: class_243): class_243 {
        // Uses the same formula as getPokemonMouthPosition, but takes the horizontal direction
        // from beamDir instead of the head facing. Only beamDir's X and Z are read. Example: width
        // 0.6 gives an offset of 0.42 along beamDir.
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

/**
 * The entity itself, the player and anything failing method_5805 are always rejected. After that,
 * the type checks run in order and the first match picks which config flag decides. class_1657
 * comes first and PokemonEntity second. Any other living type falls to ALLOW_MOB_DAMAGE. The flags
 * are read on each call, so config changes apply to the next search.
 */
private fun isValidTarget(entity: class_1309, player: class_3222, pokemonEntity: PokemonEntity): Boolean {
        // Don't target self or player
        if (entity == player || entity == pokemonEntity) return false
        if (!entity.method_5805()) return false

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
     * The base damage comes from DamageCalculator; a crit multiplies it. Example: 10 base damage,
     * a crit chance of 0.1 and a multiplier of 1.5 give 15 on about one call in ten. A chance of 0
     * never crits, because nextDouble is never below 0. A chance of 1.0 or more always crits.
     */
    private fun calculateDamageWithCrit(pokemon: Pokemon, move: Move, target: class_1309): Pair<Float, Boolean> {
        var damage = DamageCalculator.calculateDamage(pokemon, move, target)
        
        // Critical hit check
        val critChance = FieldMoveConfig.CRITICAL_HIT_CHANCE.get()
        // Each call rolls on its own, so every target of a melee sweep gets its own crit roll.
        val isCritical = Random.nextDouble() < critChance
        
        if (isCritical) {
            damage *= FieldMoveConfig.CRITICAL_HIT_MULTIPLIER.get().toFloat()
        }
        
        return Pair(damage, isCritical)
    }

    /**
     * Candidate Cobblemon particle ids for a move, followed by its type particles; cached per move name.
     */
    private fun getCobblemonMoveParticles(move: Move, isActor: Boolean): List<class_2960> {
        // Builds an ordered candidate list: the move's own suffixed ids first, then the type-based
        // ids from getCobblemonTypeParticles. spawnBestParticle tries at most the first three of
        // these. spawnBestEntityParticle walks the whole list but stops at the first candidate
        // that sends without throwing.
        val moveName = normalizeMoveName(move.name)
        // Actor and target lists are cached separately, so the same move name can have both
        // without one overwriting the other.
        val cache = if (isActor) actorParticleCache else targetParticleCache

        // A hit returns the stored list itself, so it is shared across calls. It is built with
        // toList and never changed afterwards.
        cache[moveName]?.let { return it }

        val particles = mutableListOf<class_2960>()

        if (isActor) {
            // Every id is built from the normalized name with a fixed suffix. For example,
            // "Flamethrower" yields flamethrower_actor first, then flamethrower_actorbolts and so
            // on.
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
            // Target-side ids are built the same way. For example, "Ice Beam" starts with
            // icebeam_target, icebeam_targetburst and icebeam_targetcut1.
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

        // The type fallbacks are appended after every move-specific id, so they are reached only
        // by helpers that walk past the move's own candidates.
        val typeParticles = getCobblemonTypeParticles(move.type.name, isActor)
        particles.addAll(typeParticles)

        val result = particles.toList()
        // Stores the finished list under the normalized name. Later calls with any raw spelling
        // that normalizes the same way reuse it.
        cache[moveName] = result
        return result
    }

    /**
     * Returns the head of the cached list. That is always the move's own _actor or _target id,
     * because the list starts with it.
     */
    private fun getCobblemonMoveParticle(move: Move, isUser: Boolean): class_2960 {
        return getCobblemonMoveParticles(move, isUser).firstOrNull()
            ?: cobblemonResource("tackle${if (isUser) "_actor" else "_target"}")
    }


    /**
     * Not cached itself. Its result reaches a cache only through getCobblemonMoveParticles. For
     * targets the order is the universal impact ids, then the type's move list with the suffix
     * appended, then fixed extras. For actors the universal block is skipped.
     */
    private fun getCobblemonTypeParticles(typeName: String, isActor: Boolean): List<class_2960> {
        val suffix = if (isActor) "_actor" else "_target"
        val particles = mutableListOf<class_2960>()
        
        // Normalize type name
        val type = typeName.lowercase()
        
        // === UNIVERSAL IMPACT PARTICLES (targets only) ===
        if (!isActor) {
            // The type string is inserted as given after lowercasing. For example, "Fire" produces
            // impact_fire, hit_fire and multi_hit_fire.
            particles.add(cobblemonResource("impact_$type"))
            particles.add(cobblemonResource("hit"))
            particles.add(cobblemonResource("hit_$type"))
            particles.add(cobblemonResource("multi_hit"))
            particles.add(cobblemonResource("multi_hit_$type"))
            particles.add(cobblemonResource("cut"))
        }
        
        // === MOVE-SPECIFIC PARTICLES ===
        // Each move name gets the actor or target suffix appended
        val confirmedMoves = when (type) {
            "normal" -> listOf("tackle", "scratch", "pound", "bodyslam", "stomp", 
                "quickattack", "hornattack", "hyperfang", "superfang",
                "doubleteam", "minimize", "leer", "scaryface", "tailwhip",
                "return", "frustration", "explosion", "present", "populationbomb", "eggbomb")
            "fire" -> listOf("ember", "flamethrower", "fireblast", "flamecharge", "flamewheel", 
                "firespin", "flameburst", "lavaplume", "eruption", "mysticalfire", "firepunch", "willowisp")
            "water" -> listOf("watergun", "waterpulse", "bubble", "bubblebeam", "watersport")
            "grass" -> listOf("absorb", "megadrain", "gigadrain", "razorleaf", "seedbomb", 
                "leechseed", "synthesis", "magicalleaf")
            "electric" -> listOf("thundershock", "thunderbolt", "thunder", "thunderwave", "thunderpunch")
            "ice" -> listOf("icebeam", "iceshard", "icywind", "powdersnow", "frostbreath", "icepunch", "aurorabeam")
            "fighting" -> listOf("closecombat", "seismictoss", "bulletpunch")
            "poison" -> listOf("acid", "acidspray", "sludge", "sludgebomb", "poisongas", "poisonpowder", "poisonfang")
            "ground" -> listOf("bulldoze", "mudbomb", "mudsport", "sandattack")
            "flying" -> listOf("aerialace")
            "psychic" -> listOf("confusion", "psybeam", "psychic", "hypnosis", "amnesia", "kinesis")
            "bug" -> listOf("stringshot", "infestation", "leechlife")
            "rock" -> listOf("rockthrow")
            "ghost" -> listOf("shadowball", "shadowclaw", "lick")
            "dragon" -> listOf("dragonclaw")
            "dark" -> listOf("bite", "crunch", "pursuit", "nastyplot")
            "fairy" -> listOf("confusion") // Uses psychic effects
            "steel" -> listOf("bulletpunch")
            else -> listOf("tackle", "quickattack", "scratch")
        }
        
        // Appends the actor or target suffix to each listed move. For example, type "water" on the
        // target side gives watergun_target, waterpulse_target, bubble_target and so on. Unknown
        // types use the tackle, quickattack and scratch list.
        confirmedMoves.forEach { move ->
            particles.add(cobblemonResource("$move$suffix"))
        }
        
        // === SPECIAL ACTOR-ONLY PARTICLES ===
        if (isActor) {
            // Adds fixed ids that do not follow the move-plus-suffix pattern. Types without a
            // branch here (bug, rock, fairy, steel and any unknown type) add nothing.
            when (type) {
                "normal" -> {
                    particles.add(cobblemonResource("quickattack_dashlines"))
                    particles.add(cobblemonResource("quickattack_dust"))
                    particles.add(cobblemonResource("bodyslam_actor_dust"))
                    particles.add(cobblemonResource("doubleteam_dashlines"))
                }
                "fire" -> {
                    particles.add(cobblemonResource("ember_fire"))
                    particles.add(cobblemonResource("ember_firesparks"))
                    particles.add(cobblemonResource("flamethrower_actor"))
                    particles.add(cobblemonResource("eruption_actorburst"))
                    particles.add(cobblemonResource("eruption_actorcinder"))
                }
                "water" -> {
                    particles.add(cobblemonResource("bubble_actorbigspray"))
                    particles.add(cobblemonResource("bubblebeam_bubbles"))
                    particles.add(cobblemonResource("waterpulse_actor"))
                }
                "electric" -> {
                    particles.add(cobblemonResource("thunderbolt_actorbolts"))
                    particles.add(cobblemonResource("thunderbolt_actorsparks"))
                    particles.add(cobblemonResource("thundershock_actorsparks"))
                }
                "ice" -> {
                    particles.add(cobblemonResource("icebeam_actoremit"))
                    particles.add(cobblemonResource("icebeam_actorfrost"))
                    particles.add(cobblemonResource("icebeam_actorspray"))
                    particles.add(cobblemonResource("aurorabeam_actorspray"))
                }
                "psychic" -> {
                    particles.add(cobblemonResource("confusion_actorglint"))
                    particles.add(cobblemonResource("psybeam_actor"))
                    particles.add(cobblemonResource("amnesia_actorcloud"))
                }
                "ghost" -> {
                    particles.add(cobblemonResource("shadowball_actorblob"))
                    particles.add(cobblemonResource("shadowclaw_hand"))
                }
                "dragon" -> {
                    particles.add(cobblemonResource("dragonclaw_aura"))
                    particles.add(cobblemonResource("dragonclaw_hand"))
                }
                "poison" -> {
                    particles.add(cobblemonResource("acid_actorfling"))
                    particles.add(cobblemonResource("acidspray_actortrail"))
                    particles.add(cobblemonResource("sludge_actor"))
                }
                "grass" -> {
                    particles.add(cobblemonResource("absorb_actortrail"))
                    particles.add(cobblemonResource("razorleaf_actor"))
                }
                "fighting" -> {
                    particles.add(cobblemonResource("closecombat_dashlines"))
                    particles.add(cobblemonResource("bulletpunch_target"))
                }
                "ground" -> {
                    particles.add(cobblemonResource("bulldoze_actorquake"))
                    particles.add(cobblemonResource("bulldoze_actorspark"))
                    particles.add(cobblemonResource("mudbomb_actor"))
                }
                "flying" -> {
                    particles.add(cobblemonResource("aerialace_actorjump"))
                    particles.add(cobblemonResource("aerialace_actorjumpline"))
                }
                "dark" -> {
                    particles.add(cobblemonResource("bite_target"))
                    particles.add(cobblemonResource("crunch_target"))
                    particles.add(cobblemonResource("pursuit_target"))
                }
            }
        }
        
        // === TARGET-SPECIFIC ONLY PARTICLES ===
        if (!isActor) {
            // Target-side extras. Types with no branch here (bug, rock, ghost, fairy, steel and
            // any unknown type) end with just the universal ids and the suffixed move list.
            when (type) {
                "normal" -> {
                    particles.add(cobblemonResource("bodyslam_impactfloor"))
                    particles.add(cobblemonResource("bodyslam_impactspark"))
                }
                "fire" -> {
                    particles.add(cobblemonResource("flamethrower_targetburst"))
                    particles.add(cobblemonResource("flamethrower_targetcinder"))
                    particles.add(cobblemonResource("ember_impact"))
                    particles.add(cobblemonResource("ember_targetlinger"))
                }
                "water" -> {
                    particles.add(cobblemonResource("bubble_targetpop"))
                    particles.add(cobblemonResource("bubblebeam_pop"))
                }
                "electric" -> {
                    particles.add(cobblemonResource("thunderbolt_targetimpact"))
                    particles.add(cobblemonResource("thunderbolt_targetsparks"))
                }
                "ice" -> {
                    particles.add(cobblemonResource("icebeam_targetburst"))
                    particles.add(cobblemonResource("icebeam_targetfrost"))
                    particles.add(cobblemonResource("aurorabeam_targetburst"))
                }
                "psychic" -> {
                    particles.add(cobblemonResource("confusion_impact"))
                    particles.add(cobblemonResource("confusion_impactdots"))
                }
                "dragon" -> {
                    particles.add(cobblemonResource("dragonclaw_targetsparks"))
                }
                "poison" -> {
                    particles.add(cobblemonResource("acid_targetsmoke"))
                    particles.add(cobblemonResource("acidspray_targetsizzle"))
                }
                "fighting" -> {
                    particles.add(cobblemonResource("closecombat_targetimpact"))
                    particles.add(cobblemonResource("closecombat_targetsparks"))
                    particles.add(cobblemonResource("bulletpunch_targetsparks"))
                }
                "ground" -> {
                    particles.add(cobblemonResource("bulldoze_targetfloor"))
                    particles.add(cobblemonResource("bulldoze_targetrumble"))
                }
                "flying" -> {
                    particles.add(cobblemonResource("aerialace_targetburst"))
                    particles.add(cobblemonResource("aerialace_targetcut1"))
                    particles.add(cobblemonResource("aerialace_targetcut2"))
                }
                "dark" -> {
                    particles.add(cobblemonResource("bite_targetspark"))
                    particles.add(cobblemonResource("crunch_targetspark"))
                    particles.add(cobblemonResource("crunch_targetrocks"))
                }
            }
        }
        
        return particles
    }
    
    /**
     * Get a Cobblemon particle for a move type.
     * Falls back to the tackle particle if the list is empty.
     */
    private fun getCobblemonTypeParticle(typeName: String, isActor: Boolean): class_2960 {
        // For targets the first element is always impact_<type>, because the universal block comes
        // first. For actors it is the first suffixed move of the type's list.
        val particles = getCobblemonTypeParticles(typeName, isActor)
        return particles.firstOrNull() ?: cobblemonResource("tackle${if (isActor) "_actor" else "_target"}")
    }

    /**
     * Spawn a Cobblemon particle at a position, trying up to three particles with fallback.
     * This doesn't require finding the Pokemon entity.
     */
    private fun spawnBestParticle(level: class_3218, position: class_243, particles: List<class_2960>, @Suppress("UNUSED_PARAMETER") move: Move? = null) {
        // The players collected are bounded by the PACKET_BROADCAST_RANGE extents around position.
        val box = class_238.method_30048(position, PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE)
        // Collects only players that pass method_5805 within the broadcast box. When none are
        // near, it returns before building any packet, so no player's send budget is used.
        val players = level.method_8390(class_3222::class.java, box) { it.method_5805() }
        if (players.isEmpty()) return
        
        // Try each particle until one works
        for (particleId in particles.take(3)) {
            try {
                // A packet built for one candidate goes to every recipient still under budget.
                // Each canSendParticle call in the filter uses one slot, even if a later send in
                // the same attempt throws.
                val packet = SpawnSnowstormParticlePacket(particleId, position)
                players.filter { canSendParticle(it) }.forEach { player ->
                    CobblemonNetwork.sendPacket(player, packet)
                }
                CobblemonFieldMod.LOGGER.debug("Spawned Cobblemon particle: $particleId at $position")
                // Returning after the first attempt that does not throw means a later candidate is
                // never sent once an earlier one goes out.
                return // Success!
            } catch (e: Throwable) {
                CobblemonFieldMod.LOGGER.debug("Cobblemon particle not available: $particleId")
            }
        }
    }

    /**
     * Spawn a Cobblemon particle attached to an entity, trying multiple particles.
     * Use this when the Pokemon entity exists in the world.
     */
    private fun spawnBestEntityParticle(pokemonEntity: PokemonEntity, particles: List<class_2960>, locators: List<String> = listOf("root")) {
        // Only runs on a class_3218 level. Unlike spawnBestParticle it walks every candidate and
        // rebuilds the recipient box on each attempt. The locators list is passed to the packet in
        // the given order.
        val level = pokemonEntity.method_37908()
        if (level !is class_3218) return
        
        for (particleId in particles) {
            try {
                // The packet names the entity by method_5628, so the particle is positioned by the
                // entity and the locator list rather than by a fixed point.
                val packet = SpawnSnowstormEntityParticlePacket(
                    particleId,
                    pokemonEntity.method_5628(),
                    locators
                )
                
                val box = class_238.method_30048(pokemonEntity.method_19538(), PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE)
                val players = level.method_8390(class_3222::class.java, box) { it.method_5805() }
                
                players.filter { canSendParticle(it) }.forEach { player ->
                    CobblemonNetwork.sendPacket(player, packet)
                }
                
                CobblemonFieldMod.LOGGER.debug("Spawned entity particle: $particleId")
                return // Success!
            } catch (e: Throwable) {
                CobblemonFieldMod.LOGGER.debug("Entity particle $particleId not found, trying next...")
            }
        }
    }

    /**
     * Maps a Pokémon's UUID to the wall-clock time, in milliseconds, when its last special effect
     * was allowed. Entries are overwritten but never removed except by clearAll.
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
        beamDirection: class_243
    ): Boolean {
        // Prevent particle spam by limiting special effects
        val now = System.currentTimeMillis()
        // The timestamp is written before the move name is matched. So a name with no case below
        // still starts the 800 ms window and returns false.
        val lastEffect = activeSpecialEffects[pokemonEntity.method_5667()]
        // Example: an effect allowed at 1000 ms blocks any call at 1700 ms (700 < 800). A call at
        // 1800 ms is allowed and stores the new time. Because this uses System.currentTimeMillis,
        // the window does not depend on server tick rate.
        if (lastEffect != null && now - lastEffect < 800) {
            CobblemonFieldMod.LOGGER.debug("Skipping special effects for ${pokemonEntity.method_5667()} - previous still active")
            return false
        }
        activeSpecialEffects[pokemonEntity.method_5667()] = now
        
        // Both positions are taken once, when the call is made. Every delayed step below uses
        // these stored values even if the Pokémon has moved since.
        val pokemonPos = pokemonEntity.method_19538()
        // The mouth point is offset along the horizontal part of beamDirection, so steps that
        // project from it travel in the aim direction chosen by the caller.
        val mouthPosition = getBeamStartPosition(pokemonEntity, beamDirection)
        
        // Matches the normalized name. Each case schedules its steps and returns true, while an
        // unlisted name falls through to return false.
        when (moveName) {
            // === JUMP MOVES ===
            "skydrop", "bounce", "fly" -> {
                // Jump/aerial attack effect
                val targetPosition = targetPos ?: pokemonPos.method_1019(beamDirection.method_1021(6.0)).method_1031(0.0, 0.5, 0.0)
                // The shown caller always passes a null targetPos, so this spawns six blocks along
                // the beam from the Pokémon's feet, raised 0.5. Unlike most cases, there is no
                // method_5805 check.
                scheduleDelayed(server, 10) {
                    spawnBestParticle(level, targetPosition, listOf(
                        cobblemonResource("aerialace_target"),
                        cobblemonResource("aerialace_targetburst")
                    ))
                }
                return true
            }
            
            // === EARTHQUAKE MOVES ===
            "earthquake", "fissure", "precipiceblades" -> {
                // Expanding waves effect
                scheduleDelayed(server, 2) {
                    // Stops the whole quake if the Pokémon fails method_5805 two ticks later. The
                    // wave steps scheduled inside it do not check again.
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    spawnBestParticle(level, pokemonPos, listOf(
                        cobblemonResource("bulldoze_target"),
                        cobblemonResource("bulldoze_targetfloor")
                    ))
                    // Expanding rumble wave
                    (1 until 2).forEach { wave ->
                        scheduleDelayed(server, wave * 3) {
                            // The inner loop runs only for wave 1. That step fires three ticks
                            // after the first burst, with a radius of 3.0 blocks.
                            val waveRadius = wave * 3.0
                            // Each index times π/3 gives 0°, 120° and 240°, so three points are
                            // spaced evenly around the stored feet position, 0.1 above it.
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
                    // Eight ticks later the impact is placed ten blocks along the stored beam from
                    // the stored mouth point, whatever the Pokémon is doing then.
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
                // The central burst comes at tick 6 and the ring at tick 8, both around the stored
                // center. Neither step checks method_5805, so they still run if the entity is
                // gone.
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
                        // Indices 0, 2 and 4 times π/3 place three ring points at 0°, 120° and
                        // 240°, three blocks out and 0.2 above the center.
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
                // Delays 0, 3 and 6. Delay 0 runs inline, because scheduleDelayed calls the lambda
                // directly for non-positive delays. The other two are queued.
                listOf(0, 3, 6).forEach { delay ->
                    scheduleDelayed(server, delay) {
                        if (!pokemonEntity.method_5805()) return@scheduleDelayed
                        // The angle in radians is the delay times 0.8: 0, 2.4 and 4.8. Each step's
                        // particle lands at a different point on a one-block circle around
                        // mid-height.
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
                    // The charge burst is placed at the stored mouth point at tick 4. The beam
                    // impact follows at tick 10, twelve blocks out.
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Charging particles
                    spawnBestParticle(level, mouthPosition, listOf(
                        cobblemonResource("absorb_actorhit"),
                        cobblemonResource("gigadrain_actortrail")
                    ))
                }
                scheduleDelayed(server, 10) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Twelve blocks out, the furthest reach of the mouth-based impacts here apart
                    // from the 15 used for gigaimpact and hyperbeam.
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
                        // The heights are (4 - y) * 3: 12, 9, 6, 3 and 0 blocks above the strike
                        // point at ticks 0 to 4. The y = 0 step runs inline. The final burst comes
                        // at tick 5.
                        val boltPos = strikePos.method_1031(0.0, (4 - y) * 3.0, 0.0)
                        spawnBestParticle(level, boltPos, listOf(
                            cobblemonResource("thunder_target"),
                            cobblemonResource("thunderbolt_targetsparks")
                        ))
                    }
                }
                // Scheduled one tick after the lowest bolt step, so the ground burst follows the
                // descending column.
                scheduleDelayed(server, 5) {
                    spawnBestParticle(level, strikePos, listOf(
                        cobblemonResource("thunder_target"),
                        cobblemonResource("thunderbolt_target")
                    ))
                }
                return true
            }

            
            // === ICE MOVES ===
            "frostbreath", "aurorabeam", "icebeam" -> {
                // Ice beam effect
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
            
            // === FLYING MOVES ===
            "skyattack", "bravebird" -> {
                // Aerial strike
                scheduleDelayed(server, 10) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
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
                // Two bursts at mid-height at ticks 0 and 3, the first inline. The forward strike
                // is scheduled separately at tick 6.
                repeat(2) { i ->
                    scheduleDelayed(server, i * 3) {
                        if (!pokemonEntity.method_5805()) return@scheduleDelayed
                        spawnBestParticle(level, pokemonCenter, listOf(
                            cobblemonResource("dragonclaw_target"),
                            cobblemonResource("closecombat_target")
                        ))
                    }
                }
                // The last step of the stance sequence, three ticks after the second burst.
                scheduleDelayed(server, 6) {
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // Because beamDirection was captured at the call, the strike lands along the
                    // original facing even if the Pokémon has turned.
                    // The strike is offset 3.0 from pokemonPos rather than from mouthPosition, so
                    // it stays close to the body.
                    val attackPos = pokemonPos.method_1019(beamDirection.method_1021(3.0))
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
                    // The blast center is six blocks along the beam from the stored mouth point,
                    // computed when the delayed step runs.
                    val blastCenter = mouthPosition.method_1019(beamDirection.method_1021(6.0))
                    (0 until 3).forEach { i ->
                        val angle = i * (PI * 2.0 / 3.0)
                        // Angle steps of 2π/3 put three arms at 0°, 120° and 240°, two blocks from
                        // the center at its height. The center burst follows in the same tick.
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
                    // The Pokémon is checked only once, at tick 2. After this the meteor steps run
                    // unconditionally.
                    if (!pokemonEntity.method_5805()) return@scheduleDelayed
                    // The target area is resolved inside the delayed step. With a null targetPos
                    // it is eight blocks along the beam from the stored feet position.
                    val targetArea = targetPos ?: pokemonPos.method_1019(beamDirection.method_1021(8.0))
                    (0 until 2).forEach { meteor ->
                        scheduleDelayed(server, meteor * 4) {
                            // Each meteor gets its own random offset in [-2.5, 2.5) on X and Z.
                            // Meteor 0 runs inline in the outer task and meteor 1 four ticks
                            // later, so the two land at different points.
                            val meteorImpactPos = targetArea.method_1031(
                                (Random.nextDouble() - 0.5) * 5,
                                0.0,
                                (Random.nextDouble() - 0.5) * 5
                            )
                            (0 until 2).forEach { y ->
                                scheduleDelayed(server, y) {
                                    // Two falling steps: y = 0 is four blocks above the impact
                                    // point and runs inline, and y = 1 is at the point itself one
                                    // tick later. The impact burst follows four ticks after the
                                    // meteor starts.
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
                // Placed eight blocks along the beam from the stored feet position, computed
                // before scheduling, with no method_5805 check.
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
        
        // Returning false lets executeRangedMoveInternal fall back to its own projectile trail for
        // moves without a dedicated sequence.
        return false
    }

    /**
     * Asks the entity to play its cry. Any throwable is logged at debug level and swallowed, so a
     * missing cry never stops the calling effect chain.
     */
    private fun playPokemonCry(pokemonEntity: PokemonEntity, level: class_3218) {
        try {
            pokemonEntity.cry()
        } catch (e: Throwable) {
            CobblemonFieldMod.LOGGER.debug("Could not play cry: ${e.message}")
        }
    }

    /**
     * Play move-specific sounds from Cobblemon.
     */
    private fun playMoveSound(level: class_3218, pos: class_243, move: Move, isActor: Boolean) {
        // Candidates are tried in this order: move.<id>.<actor|target>, then the same with _1 and
        // _2, then impact.<type>, then impact.normal. For example, "Dragon Dance" as actor first
        // tries cobblemon:move.dragondance.actor, since normalization removes the underscore.
        val moveId = normalizeMoveName(move.name)
        val typeName = move.type.name.lowercase()
        val suffix = if (isActor) "actor" else "target"

        // Try move-specific sounds first, then type-based sounds
        val soundIds = mutableListOf<class_2960>()

        // Move-specific: e.g., cobblemon:move.dragon_dance.actor
        soundIds.add(cobblemonResource("move.$moveId.$suffix"))
        soundIds.add(cobblemonResource("move.$moveId.${suffix}_1"))
        soundIds.add(cobblemonResource("move.$moveId.${suffix}_2"))

        // Type-based impact sounds: e.g., cobblemon:impact.dragon
        soundIds.add(cobblemonResource("impact.$typeName"))
        soundIds.add(cobblemonResource("impact.normal"))

        for (soundId in soundIds) {
            try {
                // Looks the id up in the level's sound registry on each iteration. The loop ends
                // at the first id that resolves to a non-null sound.
                val soundRegistry = level.method_30349().method_30530(class_7924.field_41225)
                val soundEvent: class_3414? = soundRegistry.method_10223(soundId)
                if (soundEvent != null) {
                    // Volume is 1 and pitch is random in [0.9, 1.1), so repeated hits sound
                    // slightly different.
                    level.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, soundEvent, class_3419.field_15251, 1f, 0.9f + Random.nextFloat() * 0.2f)
                    CobblemonFieldMod.LOGGER.debug("Played Cobblemon sound: $soundId")
                    return
                }
            } catch (e: Throwable) {
                // Sound not found, try next
                CobblemonFieldMod.LOGGER.debug("Sound not found: $soundId")
            }
        }

        // Fallback: play impact sound from Cobblemon's CobblemonSounds object
        try {
            // Reached only when no registry id resolved. It uses the fixed per-type constant, with
            // IMPACT_NORMAL for unknown types.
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
        // Maps the lowercased type to a fixed sound constant, and any unlisted type maps to
        // IMPACT_NORMAL. Returns null only when reading the constant throws.
        return try {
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
        // Builds one packet for the entity (method_5628) with the names collected into a set.
        // Duplicate names collapse and order is not kept. Each nearby player still under budget
        // gets it, so animations draw on the same per-tick budget as particles.
        try {
            val level = pokemonEntity.method_37908()
            if (level is class_3218) {
                val packet = PlayPosableAnimationPacket(pokemonEntity.method_5628(), animations.toSet(), emptyList())
                val nearbyPlayers = level.method_8390(
                    class_3222::class.java,
                    class_238.method_30048(pokemonEntity.method_19538(), PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE)
                ) { player -> player.method_5805() }
                for (player in nearbyPlayers) {
                    if (canSendParticle(player)) {
                        CobblemonNetwork.sendPacket(player, packet)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including a packet class mismatch, is logged at debug level. The rest
            // of the move keeps running without the animation.
            CobblemonFieldMod.LOGGER.debug("Could not play animation (Cobblemon version compatibility): ${e.javaClass.simpleName}")
        }
    }

    /**
     * Spawns trailing particles behind/around the user during an aerial attack.
     */
    private fun spawnAerialTrailParticles(pokemonEntity: PokemonEntity, move: Move, level: class_3218) {
        // Trails only make sense while moving. The velocity length (method_1033) must reach 0.15
        // or nothing is spawned.
        val currentPos = pokemonEntity.method_19538()
        val velocity = pokemonEntity.method_18798()
        val speed = velocity.method_1033()

        if (speed < 0.15) return
        // Reversing the normalized velocity points behind the Pokémon. For example, velocity (0.3,
        // 0, 0) places trail points at x - 0.5 and x - 1.0.
        val direction = velocity.method_1029().method_1021(-1.0)

        // Spawn at 2 trailing positions
        val trailDepths = listOf(0.5, 1.0)
        // The list is rebuilt on every call because it is not cached. spawnBestParticle tries only
        // its first three entries at each trail point.
        val particles = getRealAerialTrailParticles(move)

        for (distance in trailDepths) {
            val trailPos = currentPos.method_1019(direction.method_1021(distance))
            spawnBestParticle(level, trailPos, particles, move)
        }

        // Attach actor particles to the Pokemon's root locator
        val moveName = normalizeMoveName(move.name)
        // Only moves in MOVES_WITH_CONFIRMED_ACTOR_PARTICLES also get an entity-attached burst at
        // the root locator. Others get the position trail alone.
        if (hasSafeActorParticles(moveName)) {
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
        // The move's own _actor, _actorjump and _actorjumpline come first. These are the three
        // that spawnBestParticle tries, ahead of the type-based and shared dash-line ids.
        val moveId = normalizeMoveName(move.name)
        val typeName = move.type.name.lowercase()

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

        // Appended for every type, so normal-type moves list doubleteam_dashlines twice.
        particles.add(cobblemonResource("doubleteam_dashlines"))
        particles.add(cobblemonResource("quickattack_dashlines"))
        return particles
    }

    /**
     * Returns the Cobblemon animation name for the move's damage category.
     */
    private fun getMoveAnimations(move: Move, pokemonEntity: PokemonEntity): Array<String> {
        // Maps the three known categories to animation names, and anything else to "cry". Always
        // returns exactly one name.
        val archetype = when (move.damageCategory) {
            DamageCategories.PHYSICAL -> "physical"
            DamageCategories.SPECIAL -> "special"
            DamageCategories.STATUS -> "status"
            else -> "cry"
        }
        return arrayOf(archetype)
    }

    /** Schedule work after [delayTicks] server ticks on the main thread. */
    private fun scheduleDelayed(
        server: MinecraftServer,
        delayTicks: Int,
        runnable: () -> Unit,
    ) {
        // A non-positive delay runs the lambda at once on the calling thread, with no try/catch,
        // so its exceptions reach the caller. Positive delays queue through server.execute and are
        // wrapped in scheduleAtTick's catch.
        if (delayTicks <= 0) {
            runnable()
            return
        }
        server.execute {
            // The target tick is read when the queued task runs, not when scheduleDelayed was
            // called. So the real delay is the queueing time plus delayTicks.
            val initialTick = server.method_3780() + delayTicks
            scheduleAtTick(server, initialTick, runnable)
        }
    }

    /**
     * Runs the lambda immediately when the target tick has already been reached. Otherwise it
     * wraps it in a class_3738 tagged with targetTick and submits it through method_18858. Both
     * paths catch and log any throwable.
     */
    private fun scheduleAtTick(server: MinecraftServer, targetTick: Int, runnable: () -> Unit) {
        val delta = targetTick - server.method_3780()
        if (delta <= 0) {
            try { runnable() } catch (e: Throwable) { CobblemonFieldMod.LOGGER.debug("Scheduled task error: ${e.message}") }
            return
        }
        server.method_18858(class_3738(targetTick) {
            try { runnable() } catch (e: Throwable) { CobblemonFieldMod.LOGGER.debug("Scheduled task error: ${e.message}") }
        })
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
        // A non-class_3218 level returns false before anything is scheduled, so no callback is
        // invoked in that case.
        val level = player.method_37908() as? class_3218 ?: run {
            CobblemonFieldMod.LOGGER.debug("Player level is not ServerLevel, cannot execute move")
            return false
        }
        
        val server = level.method_8503()
        val pokemonName = pokemon.species.name
        val moveName = normalizeMoveName(move.name)
        // Movement state is read once here. The airborne flag is captured for the delayed actor
        // step even if the Pokémon lands in between.
        val movementState = getMovementState(pokemonEntity)
        val isInAir = movementState == MovementState.FLYING || movementState == MovementState.HOVERING

        CobblemonFieldMod.LOGGER.debug("Executing field move: ${move.displayName.string} by $pokemonName (state: $movementState)")

        val maxRange = FieldMoveConfig.MAX_RANGE.get()
        // The initial search uses MAX_RANGE for every category. It only drives facing and approach
        // here, and the delayed executors search again at impact time.
        val potentialTargets = findTargetsInDirection(pokemonEntity, player, level, maxRange, clickedTarget)
        // resolveTarget checks only method_5805 on the clicked entity. So a clicked entity that
        // isValidTarget rejects can still be faced and approached, even though it is absent from
        // potentialTargets.
        val primaryTarget = resolveTarget(clickedTarget, potentialTargets)
        
        // Face the Pokemon toward the potential targets
        facePokemonTowardTarget(pokemonEntity, player, clickedTarget, potentialTargets)

        // Start moving toward the target
        val isOffensive = move.damageCategory == DamageCategories.SPECIAL || move.damageCategory == DamageCategories.PHYSICAL
        // Physical moves close to 2.5 blocks and everything else to 8.0. For example, a special
        // move with a target 12 blocks away starts navigation, and one 6 blocks away does not.
        if (primaryTarget != null) {
            val approachDist = if (move.damageCategory == DamageCategories.PHYSICAL) 2.5 else 8.0
            movePokemonTowardTarget(pokemonEntity, primaryTarget, approachDist)
        }
        
        // 1. Pre-Delay (2 ticks) - Play cry sound
        scheduleDelayed(server, CRY_DELAY_TICKS) {
            // Skips the cry if the Pokémon fails method_5805 by the time the delayed step runs.
            if (!pokemonEntity.method_5805()) return@scheduleDelayed
            playPokemonCry(pokemonEntity, level)
        }

        // 2. Actor Effects (Particles, Sound, Animation)
        val actorDelay = when {
            // Physical moves use 12 ticks and special moves 16. Status and any other category use
            // 24, matching the status executor's delay.
            isOffensive && move.damageCategory == DamageCategories.PHYSICAL -> MELEE_ACTOR_DELAY_TICKS
            isOffensive -> RANGED_ACTOR_DELAY_TICKS // 0.8s for special moves
            else -> STATUS_EFFECT_DELAY_TICKS // 1.2s for status moves
        }
        
        // Play animation alongside the charge effects
        val animations = getMoveAnimations(move, pokemonEntity)
        // Sent immediately, not delayed, so the animation starts while the cry and actor effects
        // are still queued.
        playPokemonAnimation(pokemonEntity, *animations)
        
        // Captured at call time, like isInAir, so the delayed block uses these values rather than
        // reading them again.
        val isShiny = pokemon.shiny
        scheduleDelayed(server, actorDelay) {
            // If the Pokémon fails method_5805 at the actor tick, the sound, particles and trail
            // are all skipped. The impact executor still runs on its own schedule.
            if (!pokemonEntity.method_5805()) return@scheduleDelayed
            
            val actorPos = pokemonEntity.method_19538()
            
            // Play move sound
            playMoveSound(level, actorPos, move, true)
            
            // Spawn visual particles if safe
            if (hasSafeActorParticles(moveName)) {
                // Entity-attached actor particles use the move-specific locator order from
                // getOptimalParticleLocators. For example, a mouth move attaches at "special"
                // before "target".
                val actorParticles = getCobblemonMoveParticles(move, isActor = true)
                val particleLocators = getOptimalParticleLocators(pokemonEntity, move)
                spawnBestEntityParticle(pokemonEntity, actorParticles, particleLocators)
            }

            // Add shiny particles if applicable
            if (isShiny) {
                // Placed at mid-height of the Pokémon as it stands when the step runs.
                // spawnBestParticle tries only the first three ring ids of this list.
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
                // Needs both the captured airborne state and the config flag, and
                // spawnAerialTrailParticles returns early when the Pokémon is slow.
                spawnAerialTrailParticles(pokemonEntity, move, level)
            }
        }

        // Returns true for the three known categories once the impact is scheduled. The actual
        // outcome comes later through onSuccess or onFailure. An unknown category returns false,
        // but the cry, animation and actor steps above are already queued.
        return when (move.damageCategory) {
            DamageCategories.SPECIAL -> executeRangedMoveDelayed(player, pokemon, move, pokemonEntity, level, server, false, onSuccess, onFailure, clickedTarget)
            DamageCategories.PHYSICAL -> executeMeleeMoveDelayed(player, pokemon, move, pokemonEntity, level, server, false, onSuccess, onFailure, clickedTarget)
            DamageCategories.STATUS -> executeStatusMoveDelayed(player, pokemon, move, pokemonEntity, level, server, false, onSuccess, onFailure)
            else -> false
        }
    }

    /**
     * Despite its name, the search has no direction filter. The box has extents 2R, R and 2R
     * around the Pokémon's feet, and results are sorted by method_5739 from nearest. A valid
     * clicked entity is put first and left out of the rest. An invalid one never appears, because
     * the plain search also applies isValidTarget.
     */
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
            // The vertical extent is half the horizontal one. For example, MAX_RANGE 20 gives a
            // box with extents 40, 20 and 40.
            val searchBox = class_238.method_30048(pokemonEntity.method_19538(), maxRange * 2, maxRange, maxRange * 2)
            val potentialTargets = level.method_8333(pokemonEntity, searchBox) { entity ->
                entity is class_1309 && 
                entity != clickedTarget && 
                isValidTarget(entity, player, pokemonEntity)
            }.filterIsInstance<class_1309>().sortedBy { it.method_5739(pokemonEntity) }
            
            targets.addAll(potentialTargets)
            return targets
        }

        // Otherwise search the area around the Pokemon
        val pokemonPos = pokemonEntity.method_19538()
        val searchBox = class_238.method_30048(pokemonPos, maxRange * 2, maxRange, maxRange * 2)

        val potentialTargets = level.method_8333(pokemonEntity, searchBox) { entity ->
            entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
        }.filterIsInstance<class_1309>()

        // Sorting by ascending method_5739 makes resolveTarget pick the nearest valid entity when
        // nothing was clicked.
        return potentialTargets.sortedBy { it.method_5739(pokemonEntity) }
    }

    /**
     * At tick 30 it checks that both the Pokémon and the player pass method_5805. It then stops
     * navigation, turns the Pokémon using a fresh MAX_RANGE search, and fires the raycast. The
     * fresh list is used only for facing, and the raycast picks its own aim. Always returns true.
     */
    private fun executeRangedMoveDelayed(player: class_3222, pokemon: Pokemon, move: Move, pokemonEntity: PokemonEntity, level: class_3218, server: MinecraftServer, actionEffectUsed: Boolean, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null, clickedTarget: class_1309? = null): Boolean {
        scheduleDelayed(server, RANGED_IMPACT_DELAY_TICKS) { // 1.5 seconds
            if (pokemonEntity.method_5805() && player.method_5805()) {
                stopPokemonNavigation(pokemonEntity)
                
                // Re-evaluate targets based on current position before firing
                val execTargets = findTargetsInDirection(pokemonEntity, player, level, FieldMoveConfig.MAX_RANGE.get(), clickedTarget)
                facePokemonTowardTarget(pokemonEntity, player, clickedTarget, execTargets)
                
                executeRangedMoveInternal(player, pokemon, move, pokemonEntity, level, actionEffectUsed, clickedTarget)
                // onSuccess means the raycast ran, not that anything was hit. onFailure fires only
                // when either entity fails method_5805 at impact time.
                onSuccess?.invoke()
            } else onFailure?.invoke()
        }
        return true
    }

    /**
     * Same sequence as the ranged executor, at tick 23. The fresh target search here uses
     * MELEE_RANGE instead of MAX_RANGE.
     */
    private fun executeMeleeMoveDelayed(player: class_3222, pokemon: Pokemon, move: Move, pokemonEntity: PokemonEntity, level: class_3218, server: MinecraftServer, actionEffectUsed: Boolean, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null, clickedTarget: class_1309? = null): Boolean {
        scheduleDelayed(server, MELEE_IMPACT_DELAY_TICKS) { // 1.15 seconds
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

    /**
     * At tick 24 it needs the same two method_5805 checks, but it neither stops navigation nor
     * turns the Pokémon before applying the status move.
     */
    private fun executeStatusMoveDelayed(player: class_3222, pokemon: Pokemon, move: Move, pokemonEntity: PokemonEntity, level: class_3218, server: MinecraftServer, actionEffectUsed: Boolean, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null): Boolean {
        scheduleDelayed(server, STATUS_EFFECT_DELAY_TICKS) {
            if (pokemonEntity.method_5805() && player.method_5805()) {
            // Status moves don't stop navigation or re-aim
                executeStatusMoveInternal(player, pokemon, move, pokemonEntity, level, actionEffectUsed)
            onSuccess?.invoke()
            } else onFailure?.invoke()
        }
        return true
    }

    /**
     * Executor per le mosse dei Pokemon
     * Integrato con animazioni e particelle Cobblemon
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
        
        // With a living clicked target, the aim runs from the Pokémon's eye point (feet plus
        // method_5751) to the target's mid-height. It passes through the target even when the head
        // faces elsewhere.
        if (clickedTarget != null && clickedTarget.method_5805()) {
            // Bersaglio cliccato: prendi la direzione esatta verso di esso
            val targetCenter = clickedTarget.method_19538().method_1031(0.0, clickedTarget.method_17682() / 2.0, 0.0)
            val pokemonEye = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0)
            lookDir = targetCenter.method_1020(pokemonEye).method_1029()
        } else {
            // Nessun target specifico cliccato (es. mossa a raggio fisso nel vuoto).
            // Fallback: cerca il bersaglio piu vicino
            val searchBox = class_238.method_30048(
                pokemonEntity.method_19538(),
                FieldMoveConfig.MAX_RANGE.get() * 2,
                FieldMoveConfig.MAX_RANGE.get(),
                FieldMoveConfig.MAX_RANGE.get() * 2
            )

            // The fallback aim search has its own filter. It drops the player, the Pokémon and
            // every class_3222, and needs a squared distance (method_5858) within MAX_RANGE
            // squared plus method_6057. The damage config flags in isValidTarget are not consulted
            // here.
            val nearbyTargets = level.method_8333(pokemonEntity, searchBox) { entity ->
                entity is class_1309 &&
                entity != player &&
                entity != pokemonEntity &&
                entity.method_5805() &&
                entity !is class_3222 &&
                pokemonEntity.method_5858(entity) <= FieldMoveConfig.MAX_RANGE.get() * FieldMoveConfig.MAX_RANGE.get() &&
                pokemonEntity.method_6057(entity)
            }.filterIsInstance<class_1309>().sortedBy {
                pokemonEntity.method_5858(it)
            }

            // The nearest filtered entity sets the aim. With none, the head facing is used, so the
            // projectile still travels and ends in a wall hit or the vanish effect.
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
        // The ray starts at the mouth point, which is offset along the head facing, while the
        // steps below advance along lookDir. So start and travel can differ in direction.
        val startPos = getPokemonMouthPosition(pokemonEntity)
        val maxRange = FieldMoveConfig.MAX_RANGE.get()
        
        val moveName = normalizeMoveName(move.name)
        
        val server = level.method_8503()
        // Passes a null targetPos, so special sequences that accept one fall back to points
        // projected along lookDir.
        val hasSpecialEffects = spawnSpecialMoveEffects(moveName, pokemonEntity, level, server, null, lookDir)
        
        var hitTarget: class_1309? = null
        var hitPos: class_243 = startPos
        
        // Trail visivo per mosse proiettile
        val showTrail = !hasSpecialEffects && !hasSafeActorParticles(moveName) && !actionEffectUsed
        
        // Raycast per trovare il bersaglio (0.5 blocchi per step)
        for (step in 1..(maxRange * 2).toInt()) {
            // Each step advances 0.5 blocks, and the loop runs (MAX_RANGE * 2) steps, truncated to
            // an integer. For example, 20 gives 40 steps ending at 20 blocks, and 10.3 gives 20
            // steps ending at 10 blocks. A range below 0.5 gives no steps, and hitPos stays at the
            // start.
            val distance = step * 0.5
            val checkPos = startPos.method_1019(lookDir.method_1021(distance))
            
            // Spawna trail visivo (ogni 8 step)
            if (showTrail && step % 8 == 0) {
                // Every eighth step means one trail point every four blocks: 4, 8, 12 and so on
                // along the ray.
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
            
            // Entities are checked before blocks in each step, so an entity inside a solid block
            // is still hit. Players of type class_3222 are never hit by this raycast, whatever
            // ALLOW_PVP_DAMAGE says.
            if (entities.isNotEmpty()) {
                // Trovato bersaglio!
                hitTarget = entities.filterIsInstance<class_1309>()
                    .minByOrNull { it.method_5649(checkPos.field_1352, checkPos.field_1351, checkPos.field_1350) }
                // When several entities overlap the step box, the one nearest the step point
                // (method_5649) is taken.
                if (hitTarget != null) {
                    hitPos = checkPos
                    break
                }
            }
            
            // Controlla collisione con blocchi occupati (muri, terreno, ecc.)
            val blockPos = class_2338.method_49637(checkPos.field_1352, checkPos.field_1351, checkPos.field_1350)
            // The block at the step point stops the ray when method_26215 is false and its
            // method_26220 shape fails method_1110. The wall effects then spawn at that point and
            // the loop ends without a hit.
            val blockState = level.method_8320(blockPos)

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
                // Reached only on the final step when neither an entity nor a block stopped the
                // ray. It shows a vanish effect at full range and plays the target-side sound.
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
                // Distance runs from the start point to the step that hit, so damage falls off
                // with travel distance rather than with the direct distance between the two
                // entities.
                val distance = startPos.method_1022(hitPos)
                // The multiplier drops linearly from 1.0 to DAMAGE_FALLOFF_MIN at full range. With
                // the default 0.7, maxRange 20 and a hit at 10 blocks it is 1 - 0.5*0.3 = 0.85.
                // Because distance never exceeds maxRange, the floor is only a bound.
                val falloffMin = FieldMoveConfig.DAMAGE_FALLOFF_MIN.get()
                val falloffMultiplier = (1.0 - (distance / maxRange * (1.0 - falloffMin))).coerceAtLeast(falloffMin)
                (baseDamage * falloffMultiplier).toFloat()
            } else {
                baseDamage
            }

            // Applica il danno
            val damageSource = level.method_48963().method_48815(pokemonEntity, player)
            // The damage source is built from the Pokémon and the player (method_48815), and the
            // amount is finalDamage after any crit and falloff.
            hitTarget.method_5643(damageSource, finalDamage)

            // Knockback basato sulla potenza della mossa
            val knockbackDir = pokemonEntity.method_19538().method_1020(hitTarget.method_19538()).method_1029()
            // Moves of power 80 or more push with 0.6, others with 0.4. The direction vector
            // points from the target toward the Pokémon.
            val knockbackStrength = if (move.power >= 80) 0.6 else 0.4
            hitTarget.method_6005(knockbackStrength, knockbackDir.field_1352, knockbackDir.field_1350)

            // ========== EFFETTI FEEDBACK EPICI ==========

            // Calcola posizione centro del corpo (non ai piedi)
            val targetPos = hitTarget.method_19538().method_1031(0.0, hitTarget.method_17682() / 2.0, 0.0)
            
            // 1. Particelle Cobblemon per il Target Hit (SFX sul Pokemon colpito)
            val targetParticles = getCobblemonMoveParticles(move, isActor = false)
            
            // Lowercased once here for all the type-based ids built below.
            val typeName = move.type.name.lowercase()
            // Effetti aggiuntivi fisici di fallback (se non sono state spawnare SFX specifiche)
            if (!actionEffectUsed) {
                // Power 80 to 99 adds only the power burst, and 100 or more adds both bursts.
                // callers in this object pass false for actionEffectUsed, so these run for every
                // strong hit.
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

                // Struck Pokémon in the confirmed target set get the particles attached to their
                // locators. Other Pokémon, and all non-Pokémon entities, get them at a fixed
                // mid-height point.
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
                // Built fresh on each crit. For example, an electric crit lists multi_hit, hit,
                // hit_electric and multi_hit_electric before any type-specific extra.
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
            
            // Logs the damage after falloff, which can differ from the crit-adjusted base.
            CobblemonFieldMod.LOGGER.debug("Colpito ${hitTarget.method_5477().string} per $finalDamage danni${if (isCritical) " (CRITICO!)" else ""}")
        }
    }

    /**
     * Particelle Cobblemon per il proiettile ranged (effetto in volo)
     * Usa particelle specifiche della mossa e di fallback per tipo
     */
    private fun getCobblemonProjectileParticles(move: Move): List<class_2960> {
        // Cached per normalized name like the other particle lists. The move's own _actortrail,
        // _actoremit and _actorspray lead the list.
        val moveName = normalizeMoveName(move.name)
        projectileParticleCache[moveName]?.let { return it }

        val typeName = move.type.name.lowercase()

        val particles = mutableListOf<class_2960>()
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

        // Frozen with toList before caching, so the shared list is never changed after it is
        // stored.
        val resolved = particles.toList()
        projectileParticleCache[moveName] = resolved
        return resolved
    }


    /**
     * Tries the first three projectile candidates at pos and returns after the first one that
     * sends without throwing. Unlike spawnBestParticle it builds the packet even when no player is
     * near, and it swallows every throwable silently.
     */
    private fun spawnCobblemonProjectileTrail(
        level: class_3218,
        pos: class_243,
        move: Move
    ) {
        val particles = getCobblemonProjectileParticles(move).take(3)
        // Tries the candidates in order and stops after the first one that could be sent
        for (particleId in particles) {
            try {
                val packet = SpawnSnowstormParticlePacket(particleId, pos)
                val box = class_238.method_30048(pos, PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE, PACKET_BROADCAST_RANGE)
                // Recipients must pass isTrailRecipient and still be under the per-tick budget.
                // The budget filter runs once per candidate attempt.
                val recipients = level.method_8390(class_3222::class.java, box) { isTrailRecipient(it) }.filter { canSendParticle(it) }
                for (recipient in recipients) {
                    CobblemonNetwork.sendPacket(recipient, packet)
                }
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
        // One melee range value drives the fallback search size, the lunge limit, the hitbox and
        // the miss arc below.
        val meleeRange = FieldMoveConfig.MELEE_RANGE.get()
        // Falls back to the nearest living entity around the Pokemon when no valid target was clicked
        val primaryTarget = clickedTarget?.takeIf { it.method_5805() } ?: run {
            // The fallback box has extents 2M + 4, 3 and 2M + 4 around the feet. For example, M =
            // 3 gives 10, 3 and 10. The nearest entity by squared distance wins.
            val searchBox = class_238.method_30048(pokemonEntity.method_19538(), meleeRange * 2 + 4.0, 3.0, meleeRange * 2 + 4.0)
            level.method_8333(pokemonEntity, searchBox) {
                isMeleeHitCandidate(player, pokemonEntity, it)
            }.filterIsInstance<class_1309>().minByOrNull { it.method_5858(pokemonEntity) }
        }

        // The aim runs from the eye point to the target's mid-height. With no living target the
        // head facing is used instead.
        val lookAngle = if (primaryTarget != null && primaryTarget.method_5805()) {
            primaryTarget.method_19538().method_1031(0.0, primaryTarget.method_17682() / 2.0, 0.0)
                .method_1020(pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0))
                .method_1029()
        } else {
            getPokemonLookDirection(pokemonEntity)
        }

        if (primaryTarget != null && primaryTarget.method_5805()) {
            val distToTarget = pokemonEntity.method_5739(primaryTarget)
            // Lunges only between 2 blocks and M + 2 blocks. The step is the distance minus 1.5,
            // capped at 3. For example, 4 blocks away moves the Pokémon 2.5 and leaves 1.5, while
            // 6 blocks away with M = 5 moves it 3.
            if (distToTarget > 2.0 && distToTarget <= meleeRange + 2.0) {
                try {
                    val lungeDir = primaryTarget.method_19538().method_1020(pokemonEntity.method_19538()).method_1029()
                    val lungeDistance = (distToTarget - 1.5).coerceAtMost(3.0)
                    val newPos = pokemonEntity.method_19538().method_1019(lungeDir.method_1021(lungeDistance))
                    // The Pokémon is moved to newPos through method_5859. This happens before the
                    // hitbox is built, so the sweep box sits at the target or along the aim, not
                    // at the old position.
                    pokemonEntity.method_5859(newPos.field_1352, newPos.field_1351, newPos.field_1350)
                } catch (t: Throwable) {
                    CobblemonFieldMod.LOGGER.debug("Could not lunge Pokemon: ${t.message}")
                }
            }
        }

        val moveName = normalizeMoveName(move.name)
        // Taken after the lunge, so the miss arc and fallback center start from the eye point the
        // Pokémon has now.
        val startPos = pokemonEntity.method_19538().method_1031(0.0, pokemonEntity.method_5751().toDouble(), 0.0)
        // A living primary target centers the box on the target. Otherwise the box sits half the
        // melee range ahead of the eye point, along lookAngle.
        val centerPos = if (primaryTarget != null && primaryTarget.method_5805()) {
            primaryTarget.method_19538().method_1031(0.0, primaryTarget.method_17682() / 2.0, 0.0)
        } else {
            startPos.method_1019(lookAngle.method_1021(meleeRange / 2))
        }
        // The hitbox has extents M + 2, 3 and M + 2 around centerPos. For example, M = 3 gives 5,
        // 3 and 5.
        val hitbox = class_238.method_30048(centerPos, meleeRange + 2.0, 3.0, meleeRange + 2.0)

        // isMeleeSwingTarget both filters for validity and drops entities well behind the facing.
        // The primary target is struck only if it passes that test too.
        val targets = level.method_8333(pokemonEntity, hitbox) {
            isMeleeSwingTarget(player, pokemonEntity, lookAngle, it)
        }

        var hitCount = 0

        for (target in targets) {
            if (target is class_1309) {
                // Each entity in the sweep gets its own damage calculation and crit roll, with no
                // distance falloff.
                val (damage, isCritical) = calculateDamageWithCrit(pokemon, move, target)
                target.method_5643(level.method_48963().method_48815(pokemonEntity, player), damage)

                val knockbackDir = pokemonEntity.method_19538().method_1020(target.method_19538()).method_1029()
                // Melee knockback is stronger than the ranged 0.6 and 0.4: 0.7 at power 80 or
                // more, 0.5 below.
                val knockbackStrength = if (move.power >= 80) 0.7 else 0.5
                target.method_6005(knockbackStrength, knockbackDir.field_1352, knockbackDir.field_1350)

                val targetPos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)

                val targetParticles = getCobblemonMoveParticles(move, isActor = false)
                val typeName = move.type.name.lowercase()
                if (!actionEffectUsed) {
                    // The same power thresholds as the ranged path, but at 100 or more the second
                    // burst uses spark and rock ids, raised 0.5 blocks.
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

                // Pokémon targets also get the recoil, flinch and cry animation, plus a cry.
                // Non-Pokémon targets get only the position particles.
                if (target is PokemonEntity) {
                    playPokemonAnimation(target, "recoil", "flinch", "cry")
                    if (hasSafeTargetParticles(moveName)) {
                        spawnBestEntityParticle(target, targetParticles, listOf("target", "middle", "root"))
                    } else {
                        spawnBestParticle(level, targetPos, targetParticles, move)
                    }
                    playPokemonCry(target, level)
                } else {
                    spawnBestParticle(level, targetPos, targetParticles, move)
                }

                // Crit visuals are added on top of the normal hit effects, at the target's
                // mid-height and 0.3 above it.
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

                // Each struck entity gets its own chance roll for a type-based status effect,
                // using the Pokémon's level.
                applyStatusEffects(target, move, pokemon.level)
                hitCount++

                CobblemonFieldMod.LOGGER.debug("Melee colpito ${target.method_5477().string} per $damage danni${if (isCritical) " (CRITICO!)" else ""}")
            }
        }

        // Nothing was hit: show the swing in front of the Pokemon instead
        if (hitCount == 0) {
            // With no hits, the swing burst is placed 0.6 of the melee range ahead of the eye
            // point. The actor particle list is used because no target exists.
            val swingPos = startPos.method_1019(lookAngle.method_1021(meleeRange * 0.6))
            val swingParticles = getCobblemonMoveParticles(move, isActor = true)
            spawnBestParticle(level, swingPos, swingParticles, move)

            for (i in 1 until 3) {
                // Loop indices 1 and 2 give arc offsets of -0.2 and 0.2, applied at right angles
                // to the facing. For example, facing (0, 0, 1) with M = 3 gives points at (-0.2,
                // 0.5, 1.5) and (0.2, 0.5, 1.5) from the eye point.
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
        // The self-buff check runs first. A move in SELF_BUFF_MOVES never reaches the area debuff
        // code, even if it also names a debuff.
        val moveName = normalizeMoveName(move.name)

        if (isSelfBuffMove(moveName)) {
            // The buff is applied to the player, not to the Pokémon, and its length scales with
            // the Pokémon's level.
            applySelfBuff(player, moveName, pokemon.level)

            // "rest" counts as a heal here for visuals, though applySelfBuff gives it its own
            // fixed-length effects.
            val isHealMove = moveName in listOf("recover", "roost", "synthesis", "moonlight", "rest")

            // Entity-attached actor particles at root then middle are added only for confirmed
            // moves. The fixed-position bursts below are added for every self-buff.
            if (hasSafeActorParticles(moveName)) {
                val selfParticles = getCobblemonMoveParticles(move, isActor = true)
                spawnBestEntityParticle(pokemonEntity, selfParticles, listOf("root", "middle"))
            }

            // Visual center for all three buff variants is the Pokémon's mid-height at the time of
            // execution.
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

            // Returns here, so a self-buff never searches for targets or debuffs anyone.
            return
        }

        val aoeRadius = FieldMoveConfig.AOE_RADIUS.get()
        // The box has extents 2A on every axis around the Pokémon's feet. For example, AOE_RADIUS
        // 4 gives 8 in each direction.
        val hitbox = class_238.method_30048(pokemonEntity.method_19538(), aoeRadius * 2, aoeRadius * 2, aoeRadius * 2)

        val targets = level.method_8333(pokemonEntity, hitbox) { isStatusTarget(player, pokemonEntity, it) }

        // No targets in range: show the effect at four points around the Pokemon
        if (targets.isEmpty()) {
            // With no targets the effect still shows, at four points. Angles of 0°, 90°, 180° and
            // 270° at half the radius, 0.5 up. For example, radius 4 gives points two blocks out.
            val aoeParticles = getCobblemonMoveParticles(move, isActor = true)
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
                // Every valid target in range gets the debuff. There is no chance roll here,
                // unlike applyStatusEffects on damaging hits.
                applyDebuff(target, moveName, typeName, pokemon.level)

                val targetPos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)
                playMoveSound(level, targetPos, move, isActor = false)

                val targetParticles = getCobblemonMoveParticles(move, isActor = false)
                // Entity-attached particles need both a PokemonEntity target and a move in the
                // confirmed target set. Any other case spawns at mid-height.
                if (target is PokemonEntity && hasSafeTargetParticles(moveName)) {
                    spawnBestEntityParticle(target, targetParticles, listOf("target", "middle", "root"))
                } else {
                    spawnBestParticle(level, targetPos, targetParticles, move)
                }
            }
        }
    }

    /**
     * Rolls once, with Math.random, against a per-type chance: fire 0.3, ice 0.2, electric 0.25,
     * poison 0.3, and psychic, ghost, dark and fairy 0.2 each. Types with no branch (normal,
     * water, grass, ground, rock, bug, steel, flying, dragon, fighting) never add an effect.
     */
    private fun applyStatusEffects(target: class_1309, move: Move, pokemonLevel: Int) {
        // Base duration grows with pokemonLevel. For example, pokemonLevel 40 gives 100, and each
        // branch scales it down from there.
        val duration = 60 + pokemonLevel
        val world = target.method_37908()
        val targetPos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)

        when (move.type.name.lowercase()) {
            "fire" -> {
                if (Math.random() < 0.3) {
                    // method_5639 gets the duration divided by 20 as a float. For example, level
                    // 40 gives 100 / 20 = 5.0.
                    target.method_5639(duration / 20f)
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
                    // The full duration is passed with 1 as the third argument. The electric
                    // branch below uses the same effect with half the duration and 2.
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
                if (Math.random() < 0.25) {
                    // Integer division halves the duration. Level 40 gives 50, level 41 gives 101
                    // / 2 = 50.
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
                if (Math.random() < 0.2) {
                    // Integer division by 4. For example, level 40 gives 25 and level 3 gives 15.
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
                if (Math.random() < 0.2) {
                    // Integer division by 3. For example, level 40 gives 33.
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


    /**
     * Expects an already normalized name, since SELF_BUFF_MOVES holds only normalized forms.
     */
    private fun isSelfBuffMove(moveName: String): Boolean {
        return moveName in SELF_BUFF_MOVES
    }

    private fun applySelfBuff(player: class_3222, moveName: String, pokemonLevel: Int) {
        // Duration grows with level. For example, level 50 gives 200 + 200 = 400, and level 1
        // gives 204. Every name in SELF_BUFF_MOVES has a branch below, and all effects go to the
        // player.
        val duration = 200 + pokemonLevel * 4 // 10+ seconds

        when (moveName) {
            "swordsdance" -> {
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 1)
                )
            }
            "nastyplot" -> {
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
                // The heal group gets half the scaled duration. For example, level 50 gives 200.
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
                // Fixed at 40 with 4 as the third argument, so it does not scale with the
                // Pokémon's level.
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
                player.method_6092(
                    class_1293(class_1294.field_5910, duration, 1)
                )
                player.method_6092(
                    class_1293(class_1294.field_5904, duration, 1)
                )
            }
            "rest" -> {
                // Fixed lengths of 100 and 60, so level has no effect on rest.
                player.method_6092(
                    class_1293(class_1294.field_5924, 100, 2)
                )
                player.method_6092(
                    class_1293(class_1294.field_5909, 60, 3)
                )
            }
        }
    }

    /**
     * 根据招式名称应用异常状态，未匹配时按招式属性处理
     */
    private fun applyDebuff(target: class_1309, moveName: String, moveType: String, pokemonLevel: Int) {
        // 状态时长：基础5秒 + 宝可梦等级加成（每级+0.1秒）
        val duration = 100 + pokemonLevel * 2
        
        // Both values are read from the target. The level must be a class_3218 for any particle to
        // spawn, while the effects apply regardless.
        val level = target.method_37908()
        val pos = target.method_19538().method_1031(0.0, target.method_17682() / 2.0, 0.0)
        
        // Named moves are matched first. A name in none of the cases falls through to the
        // type-based branch. For example, "hypnosis" takes the sleep branch even though its type
        // is psychic.
        when (moveName) {
            // 麻痹类
            "thunderwave", "stunspore", "glare" -> {
                target.method_6092(class_1293(class_1294.field_5909, duration, 2))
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
                // Two effects are stacked, each with the full scaled duration. For example, level
                // 30 gives 160 for both.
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
                // The scaled duration is divided by 20 as a float. For example, level 30 gives 160
                // / 20 = 8.0.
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
                // Spawns particles only. No effect is applied to the target in this branch.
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
                        // Type fallback for poison. It uses the full duration with 0 as the third
                        // argument, where the toxic branch above uses 1.
                        target.method_6092(class_1293(class_1294.field_5899, duration, 0))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("poison_passive"),
                                cobblemonResource("impact_poison")
                            ))
                        }
                    }
                    "psychic" -> {
                        // Integer division by 3. For example, level 30 gives 53.
                        target.method_6092(class_1293(class_1294.field_5916, duration / 3, 0))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("confused_actor"),
                                cobblemonResource("impact_psychic")
                            ))
                        }
                    }
                    "electric" -> {
                        // Integer division by 2. For example, level 30 gives 80.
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
                        // Integer division by 2 again. The fairy, ghost and grass branches below
                        // spawn particles only, and types with no branch do nothing.
                        target.method_6092(class_1293(class_1294.field_5919, duration / 2, 0))
                        if (level is class_3218) {
                            spawnBestParticle(level, pos, listOf(
                                cobblemonResource("impact_dark")
                            ))
                        }
                    }
                    "fairy" -> {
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
     * True when tick is earlier than serverTick. That is the same comparison canSendParticle uses
     * inline when pruning old counters.
     */
    private fun isEarlierTick(serverTick: Int, tick: Int): Boolean {
        return tick < serverTick
    }

    /**
     * Accepts every player.
     */
    private fun isParticleRecipient(player: class_3222): Boolean {
        return true
    }

    /**
     * Accepts every player.
     */
    private fun isEntityParticleRecipient(player: class_3222): Boolean {
        return true
    }

    /**
     * Accepts every player.
     */
    private fun isAnimationRecipient(player: class_3222): Boolean {
        return true
    }

    /**
     * 在指定方向查找目标（排除已点击的目标）
     */
    private fun isTargetBesidesClicked(clickedTarget: class_1309, player: class_3222,
                                       pokemonEntity: PokemonEntity, entity: class_1297): Boolean {
        // True for a living class_1309 that isValidTarget accepts and that is not the clicked
        // entity. It matches the filter findTargetsInDirection uses after a valid click.
        return entity is class_1309 && entity != clickedTarget
                && isValidTarget(entity, player, pokemonEntity)
    }

    private fun isDirectionTarget(player: class_3222, pokemonEntity: PokemonEntity,
                                  entity: class_1297): Boolean {
        // Same test as isTargetBesidesClicked, but without leaving out a clicked target.
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private fun isRangedTarget(player: class_3222, pokemonEntity: PokemonEntity,
                               entity: class_1297): Boolean {
        // Same test as isDirectionTarget: a class_1309 that isValidTarget accepts.
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private fun isRangedFallbackTarget(player: class_3222, pokemonEntity: PokemonEntity,
                                       entity: class_1297): Boolean {
        // Same test as isRangedTarget, with no distance or line-of-sight condition.
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    private fun isTrailRecipient(player: class_3222): Boolean {
        // Accepts every player, so only the per-tick budget limits who receives projectile trails.
        return true
    }

    /**
     * 执行近战招式内部实现
     */
    private fun isMeleeHitCandidate(player: class_3222, pokemonEntity: PokemonEntity,
                                                 entity: class_1297): Boolean {
        // Used to pick the melee fallback primary target: any class_1309 that isValidTarget
        // accepts, with no facing test.
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }

    /**
     * Adds a facing test to the validity check, so the sweep skips entities behind the Pokémon.
     */
    private fun isMeleeSwingTarget(player: class_3222, pokemonEntity: PokemonEntity,
                                                 lookAngle: class_243, entity: class_1297): Boolean {
        if (entity is class_1309 && isValidTarget(entity, player, pokemonEntity)) {
            // The direction runs from the Pokémon's feet to the entity's feet and is normalized,
            // so height differences shrink its horizontal part.
            val toTarget = entity.method_19538().method_1020(pokemonEntity.method_19538()).method_1029()
            // 水平方向点积，只保留大致位于朝向前方的目标
            val dot = lookAngle.field_1352 * toTarget.field_1352 + lookAngle.field_1350 * toTarget.field_1350
            // Only X and Z are used, so this is a horizontal test. For example, with a facing of
            // (0, 0, 1), an entity directly behind gives -1 and is skipped, and one straight to
            // the side gives 0 and is kept. For two horizontal unit vectors the cutoff is about
            // 107° from the facing.
            return dot > -0.3
        }
        return false
    }

    private fun isStatusTarget(player: class_3222, pokemonEntity: PokemonEntity,
                                                  entity: class_1297): Boolean {
        // Same test as isRangedTarget. executeStatusMoveInternal uses it to pick debuff targets
        // inside the area box.
        return entity is class_1309 && isValidTarget(entity, player, pokemonEntity)
    }
}
