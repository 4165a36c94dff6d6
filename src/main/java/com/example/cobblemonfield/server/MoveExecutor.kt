package com.example.cobblemonfield.server

import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_2960
import net.minecraft.class_3222

/**
 * All state lives in this object's ConcurrentHashMaps and is shared by every caller.
 */
object MoveExecutor {

    private enum class MovementState {
        GROUNDED,
        FLYING,
        HOVERING,
        SWIMMING,
        FLOATING
    }

    private const val PACKET_BROADCAST_RANGE = 48.0

    private val activeSpecialEffects = ConcurrentHashMap<UUID, Long>()

    private val playerTickPacketCounts = ConcurrentHashMap<UUID, ConcurrentHashMap<Int, Int>>()
    private const val MAX_PACKETS_PER_PLAYER_PER_TICK = 8

    private val normalizedNameCache = ConcurrentHashMap<String, String>()

    private val actorParticleCache = ConcurrentHashMap<String, List<class_2960>>()
    private val targetParticleCache = ConcurrentHashMap<String, List<class_2960>>()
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
     * Delays are in server ticks. At 20 ticks a second, a melee impact comes about 1.15 s after
     * the move starts and a ranged impact 1.5 s after.
     */
    private const val CRY_DELAY_TICKS = 2
    private const val MELEE_ACTOR_DELAY_TICKS = 12
    /**
     * The impact lands 11 ticks after the melee actor effect, and the ranged pair below is 14
     * ticks apart.
     */
    private const val MELEE_IMPACT_DELAY_TICKS = 23
    private const val RANGED_ACTOR_DELAY_TICKS = 16
    private const val RANGED_IMPACT_DELAY_TICKS = 30
    private const val STATUS_EFFECT_DELAY_TICKS = 24

    /**
     * This drops only the player's packet counters. Name and particle caches and special-effect
     * entries are kept.
     */
    fun cleanupPlayer(playerUuid: UUID) {
        playerTickPacketCounts.remove(playerUuid)
    }

    /**
     * Resets every shared map, including the per-player counters that cleanupPlayer would
     * otherwise remove one at a time.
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
        // If the tick lookup throws or yields null, the tick counts as 0, so every such call
        // shares the counter under key 0.
        val serverTick = try {
            player.field_13995?.method_3780() ?: 0
        } catch (e: Throwable) {
            0
        }
        // The per-player map is created on first use and lives until cleanupPlayer or clearAll
        // removes it.
        val tickCounts = playerTickPacketCounts.getOrPut(player.method_5667()) { ConcurrentHashMap() }
        // Drop counters of earlier ticks
        tickCounts.keys.removeAll { it < serverTick }
        val count = tickCounts.getOrDefault(serverTick, 0)
        // The check comes before the increment, so exactly MAX_PACKETS_PER_PLAYER_PER_TICK calls
        // succeed in one tick and the next one gets false.
        if (count >= MAX_PACKETS_PER_PLAYER_PER_TICK) {
            return false
        }
        tickCounts[serverTick] = count + 1
        return true
    }

    // Lowercases the name and strips underscores, spaces and hyphens.
    private fun normalizeMoveName(name: String): String =
        normalizedNameCache.getOrPut(name) {
            name.lowercase(Locale.ROOT).replace("_", "").replace(" ", "").replace("-", "")
        }

    /**
     * The move sets hold names in normalized form, so a lookup with an unnormalized name would
     * always miss.
     */
    private fun hasSafeActorParticles(moveName: String): Boolean =
        MOVES_WITH_CONFIRMED_ACTOR_PARTICLES.contains(normalizeMoveName(moveName))

    private fun hasSafeTargetParticles(moveName: String): Boolean =
        MOVES_WITH_CONFIRMED_TARGET_PARTICLES.contains(normalizeMoveName(moveName))

    /**
     * Any Throwable from the pose lookup selects the fallback checks, not just one particular
     * error.
     */
    private fun isFlying(pokemonEntity: PokemonEntity): Boolean =
        try {
            val poseType = pokemonEntity.getCurrentPoseType()
            PoseType.FLYING_POSES.contains(poseType)
        } catch (e: Throwable) {
            !pokemonEntity.method_24828() && pokemonEntity.method_5854() == null
        }

    private fun isHovering(pokemonEntity: PokemonEntity): Boolean =
        try {
            pokemonEntity.getCurrentPoseType() == PoseType.HOVER
        } catch (e: Throwable) {
            // The fallback calls isFlying, which can itself fall back, so the 0.1 threshold
            // applies only on top of that result.
            isFlying(pokemonEntity) && pokemonEntity.method_18798().method_37267() < 0.1
        }

    private fun isSwimming(pokemonEntity: PokemonEntity): Boolean =
        try {
            val poseType = pokemonEntity.getCurrentPoseType()
            PoseType.SWIMMING_POSES.contains(poseType)
        } catch (e: Throwable) {
            pokemonEntity.method_5799()
        }

    /**
     * GLIDE counts as FLYING. Any pose not listed here is treated as GROUNDED.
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
            // method_5799 is tested first, so it wins over the airborne test. This fallback never
            // yields HOVERING or FLOATING.
            if (pokemonEntity.method_5799()) MovementState.SWIMMING
            else if (!pokemonEntity.method_24828()) MovementState.FLYING
            else MovementState.GROUNDED
        }
}
