package com.example.cobblemonfield.server

import com.cobblemon.mod.common.CobblemonNetwork
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket
import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket
import com.cobblemon.mod.common.util.cobblemonResource
import com.example.cobblemonfield.CobblemonFieldMod
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222

object MoveExecutor {

    /**
     * Builds an ordered list of candidate particle ids. Order matters because callers use the
     * front of the list: getCobblemonTypeParticle takes only the first entry, and
     * spawnBestParticle tries only the first three. For "fire" as target, the list starts
     * impact_fire, hit, hit_fire, multi_hit, multi_hit_fire, cut, then ember_target; as actor it
     * starts with ember_actor.
     */
    private fun getCobblemonTypeParticles(typeName: String, isActor: Boolean): List<class_2960> {
        val suffix = if (isActor) "_actor" else "_target"
        val particles = mutableListOf<class_2960>()
        
        // Normalize type name
        val type = typeName.lowercase()
        
        // === UNIVERSAL IMPACT PARTICLES (targets only) ===
        if (!isActor) {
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
        
        // Each move name gets the suffix, so "ember" becomes "ember_actor" or "ember_target".
        confirmedMoves.forEach { move ->
            particles.add(cobblemonResource("$move$suffix"))
        }
        
        // === SPECIAL ACTOR-ONLY PARTICLES ===
        if (isActor) {
            // These come after the move ids, so they are reached only when every earlier id fails.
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
        
        // Never empty, because every branch of confirmedMoves, including else, yields at least one
        // move.
        return particles
    }
    
    /**
     * Get a Cobblemon particle for a move type.
     * Falls back to the tackle particle if the list is empty.
     */
    private fun getCobblemonTypeParticle(typeName: String, isActor: Boolean): class_2960 {
        val particles = getCobblemonTypeParticles(typeName, isActor)
        // The tackle fallback applies only to an empty list, which the current branches never
        // produce.
        return particles.firstOrNull() ?: cobblemonResource("tackle${if (isActor) "_actor" else "_target"}")
    }

    /**
     * Spawn a Cobblemon particle at a position, trying up to three particles with fallback.
     * This doesn't require finding the Pokemon entity.
     */
    private fun spawnBestParticle(level: class_3218, position: class_243, particles: List<class_2960>, @Suppress("UNUSED_PARAMETER") move: Move? = null) {
        // The players collected are bounded by the 48.0 extents around position.
        val box = class_238.method_30048(position, 48.0, 48.0, 48.0)
        val players = level.method_8390(class_3222::class.java, box) { it.method_5805() }
        // With nobody to receive it, no packet is built and no id is tried.
        if (players.isEmpty()) return
        
        // Try each particle until one works
        for (particleId in particles.take(3)) {
            try {
                val packet = SpawnSnowstormParticlePacket(particleId, position)
                // Players rejected by canSendParticle are skipped, but the attempt still counts as
                // a success and ends the loop.
                players.filter { canSendParticle(it) }.forEach { player ->
                    CobblemonNetwork.sendPacket(player, packet)
                }
                CobblemonFieldMod.LOGGER.debug("Spawned Cobblemon particle: $particleId at $position")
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
        // Returns without sending unless the world is a class_3218, the same level type
        // spawnBestParticle works with.
        val level = pokemonEntity.method_37908()
        if (level !is class_3218) return
        
        // Unlike spawnBestParticle, every id may be tried, not just the first three. There is also
        // no empty-player check, so an id that builds without error ends the loop even when no one
        // receives it.
        for (particleId in particles) {
            try {
                // The packet names the entity by its method_5628 value and the locators to attach
                // to, defaulting to "root".
                val packet = SpawnSnowstormEntityParticlePacket(
                    particleId,
                    pokemonEntity.method_5628(),
                    locators
                )
                
                // The player lookup is inside the try, so a throw here also moves on to the next
                // id.
                val box = class_238.method_30048(pokemonEntity.method_19538(), 48.0, 48.0, 48.0)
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

}
