/*
 * Connects a Pokemon field-move feature to Fabric server events: on init it loads config, checks
 * whether the voicechat mod is loaded, and registers commands, a use-entity handler, a per-tick
 * mount tracker, and lifecycle and disconnect hooks. Right-clicking your own Pokemon cycles a
 * per-player selection index held by FieldMoveHandler and shows it on the action bar.
 * Right-clicking a non-Pokemon class_1309 sends that index to FieldMoveHandler.handleMoveRequest.
 * The tick handler keeps lastActivePokemon, a map from player UUID to Pokemon UUID, and whenever
 * the tracked Pokemon changes it resets the selection to 0 and prints a clickable move list. The
 * voice processor is reached only through reflection.
 */
package com.example.cobblemonfield

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.example.cobblemonfield.api.CobblemonFieldAPI
import com.example.cobblemonfield.server.FieldMoveHandler
import kotlin.jvm.JvmField
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.UseEntityCallback
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_124
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1309
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * CobblemonFieldMoves
 * 
 * Main mod class - orchestrates all components
 */
class CobblemonFieldMod : ModInitializer {

    /**
     * Set once in onInitialize from the loader check and read later by the SERVER_STARTED and
     * SERVER_STOPPING hooks.
     */
    private var voiceChatAvailable = false

    override fun onInitialize() {
        LOGGER.info("Initializing CobblemonFieldMoves...")

        // Initialize config
        FieldMoveConfig.init()

        // Check optional dependencies
        voiceChatAvailable = FabricLoader.getInstance().isModLoaded("voicechat")

        if (voiceChatAvailable) {
            LOGGER.info("Simple Voice Chat detected - voice commands available")
        }

        // Register event handlers
        registerUseEntityCallback()
        // Besides the tick handler, this registers a second SERVER_STOPPING hook that clears
        // lastActivePokemon, separate from the one registered below.
        registerMountDetection()
        
        // Register commands (v2 API with registration environment)
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            com.example.cobblemonfield.server.FieldMoveCommand.register(dispatcher)
        }

        // Server lifecycle
        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            CobblemonFieldAPI.setServer(server)
            
            // Initialize voice command processor if VoiceChat is available
            if (voiceChatAvailable && FieldMoveConfig.VOICE_COMMANDS_ENABLED.get()) {
                // Voice commands start only when the mod is present and the config flag is on at
                // server start.
                initializeVoiceCommands(server)
            }
            
            LOGGER.info("CobblemonFieldMoves ready!")
        }

        ServerLifecycleEvents.SERVER_STOPPING.register {
            // The API's server reference is cleared before the handler's state is wiped.
            CobblemonFieldAPI.setServer(null)
            FieldMoveHandler.clearAll()
            
            // Shutdown voice command processor
            if (voiceChatAvailable) {
                shutdownVoiceCommands()
            }
        }

        // Player disconnect cleanup
        ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
            val playerUuid = handler.field_14140.method_5667()
            // Dropping both the tracked Pokemon and the handler's per-player state means a
            // reconnecting player is detected as new by the tick loop's next search.
            lastActivePokemon.remove(playerUuid)
            FieldMoveHandler.cleanupPlayer(playerUuid)
        }
    }

    /**
     * Initialize voice command processor via reflection.
     */
    private fun initializeVoiceCommands(server: net.minecraft.server.MinecraftServer) {
        try {
            // The processor is looked up by name, so this class has no direct reference to it. A
            // missing class or method throws, and the catch below turns that into a warning.
            val processorClass = Class.forName("com.example.cobblemonfield.voice.VoiceCommandProcessor")
            
            // Set server and initialize
            val setServerMethod = processorClass.getMethod("setServer", MinecraftServer::class.java)
            // invoke with a null receiver needs setServer to be a JVM static method; otherwise it
            // throws into the catch. The server is set before initialize runs.
            setServerMethod.invoke(null, server)
            
            val initMethod = processorClass.getMethod("initialize")
            initMethod.invoke(null)
            
            LOGGER.info("Voice command processor initialized")
        } catch (e: Exception) {
            LOGGER.warn("Could not initialize voice commands: ${e.message}")
        }
    }

    /**
     * Shutdown voice command processor.
     */
    private fun shutdownVoiceCommands() {
        try {
            val processorClass = Class.forName("com.example.cobblemonfield.voice.VoiceCommandProcessor")
            
            val setServerMethod = processorClass.getMethod("setServer", MinecraftServer::class.java)
            // The server reference is cleared before shutdown is called; any failure is logged
            // only at debug level.
            setServerMethod.invoke(null, null)
            
            val shutdownMethod = processorClass.getMethod("shutdown")
            shutdownMethod.invoke(null)
        } catch (e: Exception) {
            LOGGER.debug("Could not shutdown voice commands: ${e.message}")
        }
    }

    /**
     * Register UseEntityCallback for:
     * - Click on Pokemon = cycle field moves
     * - Click on mob = use selected field move
     */
    private fun registerUseEntityCallback() {
        // Each guard returns field_5811 so the game continues its own handling. Only two paths
        // return field_5812: cycling on your own Pokemon and sending a move request.
        UseEntityCallback.EVENT.register { player, world, hand, entity, hitResult ->
            // Server-side only
            if (world.field_9236) {
                // world.field_9236 is checked first, so only the server side goes on to read or
                // change handler state.
                return@register class_1269.field_5811
            }
            
            if (player !is class_3222) {
                return@register class_1269.field_5811
            }
            
            // Only main hand to prevent double-processing
            if (hand != class_1268.field_5808) {
                // The callback can fire once per hand; filtering on class_1268.field_5808 keeps it
                // to one cycle or move per click.
                return@register class_1269.field_5811
            }
            
            // Skip if player is in battle
            if (FieldMoveHandler.isPlayerInBattle(player)) {
                return@register class_1269.field_5811
            }
            
            // Must have a Pokemon
            val pokemonEntity = FieldMoveHandler.findPlayerPokemon(player) ?: return@register class_1269.field_5811
            
            // Check if clicking on player's own Pokemon
            if (entity is PokemonEntity) {
                // owner can be null, in which case the UUID comparison is false and the click
                // falls through to the other-Pokemon check.
                val owner = entity.method_35057()
                if (owner?.method_5667() == player.method_5667()) {
                    // Shift+right-click on Pokemon = let vanilla handle it (interagisce con Pokemon normalmente)
                    if (player.method_5715()) {
                        return@register class_1269.field_5811
                    }
                    
                    // Normal right-click on Pokemon = cycle field moves (selettore)
                    val pokemon = pokemonEntity.pokemon
                    // The move list comes from the Pokemon returned by findPlayerPokemon, which is
                    // not necessarily the entity that was clicked.
                    val moves = pokemon.moveSet.moves
                    if (moves.isNotEmpty()) {
                        val playerUuid = player.method_5667()
                        // The move count is passed so the handler can bound the new index;
                        // buildMoveBar highlights the index it returns.
                        val newSelection = FieldMoveHandler.cycleMove(playerUuid, moves.size)
                        val moveBar = buildMoveBar(moves, newSelection)
                        player.method_7353(moveBar, true) // Action bar
                    }
                    // The click is consumed even when the move list is empty and nothing is shown.
                    return@register class_1269.field_5812
                }
            }
            
            // Check if clicking on another Pokemon (wild or opponent)
            if (entity is PokemonEntity) {
                // Default: don't use field moves on other Pokemon
                return@register class_1269.field_5811
            }
            
            // Only non-Pokemon entities reach this point.
            val playerUuid = player.method_5667()

            // Get selected move and use it
            val selectedIndex = FieldMoveHandler.getSelectedMove(playerUuid)
            // A target that is not a class_1309, such as a boat, is passed on to the game.
            val targetEntity = entity as? class_1309 ?: return@register class_1269.field_5811
            
            // selectedIndex is passed as stored; this callback does not compare it with the
            // current move count.
            FieldMoveHandler.handleMoveRequest(
                player = player,
                moveIndex = selectedIndex,
                pokemonUuid = pokemonEntity.method_5667(),
                targetEntity = targetEntity
            )
            
            // Returned after the hand-off, whatever the request's outcome.
            class_1269.field_5812
        }
    }

    /**
     * Tick-based mount detection + clear selection on mount
     */
    private val lastActivePokemon = java.util.concurrent.ConcurrentHashMap<java.util.UUID, java.util.UUID>()
    /**
     * Counts server ticks, so the ownership check below runs on every 20th tick.
     */
    private var mountCheckTick = 0

    private fun registerMountDetection() {
        // Each player is handled in order: in battle, tracking is dropped; riding a Pokemon, it is
        // tracked every tick; otherwise, every 20 ticks the tracked Pokemon is checked again and a
        // new one is searched for if needed.
        ServerTickEvents.END_SERVER_TICK.register { server ->
            mountCheckTick++
            
            for (player in server.method_3760().method_14571()) {
                // Skip if in battle
                if (FieldMoveHandler.isPlayerInBattle(player)) {
                    // Because the entry is removed during battle, the first check after battle
                    // treats the Pokemon as new and resets the selection.
                    lastActivePokemon.remove(player.method_5667())
                    continue
                }
                
                // Get tracked Pokemon UUID
                val trackedUuid = lastActivePokemon[player.method_5667()]
                
                // Check if riding a Pokemon
                val ridingEntity = player.method_5854()
                if (ridingEntity is PokemonEntity) {
                    // A null trackedUuid also differs, so the first tick on a mount triggers the
                    // reset and message.
                    if (ridingEntity.method_5667() != trackedUuid) {
                        // Pokemon changed!
                        lastActivePokemon[player.method_5667()] = ridingEntity.method_5667()
                        // Resetting to 0 matches the bar shown by showMountedMoves, which always
                        // highlights index 0.
                        FieldMoveHandler.setSelectedMove(player.method_5667(), 0)  // Reset selection
                        
                        if (FieldMoveConfig.SHOW_MOVE_MESSAGES.get()) {
                            showMountedMoves(player, ridingEntity)
                        }
                    }
                    // While riding, the 20-tick check is skipped, so the mounted Pokemon stays
                    // tracked even if findPlayerPokemon would return another.
                    continue
                }
                
                // Check if tracked Pokemon is gone
                if (mountCheckTick % 20 == 0) {
                    // With nothing tracked, the code goes straight to searching for a Pokemon.
                    if (trackedUuid != null) {
                        // If the player's world is not a class_3218, this player is skipped until
                        // the next check.
                        val serverWorld = player.method_37908() as? class_3218 ?: continue
                        val trackedEntity = serverWorld.method_14190(trackedUuid)
                        
                        // All four must hold: the UUID resolves to a PokemonEntity, method_5805()
                        // is true, its owner is this player, and method_5739 to the player is at
                        // most 64.0. For example, a Pokemon 70.0 away fails, and a new search
                        // follows.
                        val stillValid = trackedEntity is PokemonEntity && 
                            trackedEntity.method_5805() &&
                            trackedEntity.method_35057()?.method_5667() == player.method_5667() &&
                            trackedEntity.method_5739(player) <= 64.0
                        
                        if (stillValid) {
                            continue
                        }
                    }

                    // Try to find a new Pokemon
                    val newPokemon = FieldMoveHandler.findPlayerPokemon(player)
                    val newUuid = newPokemon?.method_5667()
                    // Only a change acts. If the tracked Pokemon failed the check but the search
                    // returns the same UUID, nothing is reset or shown.
                    if (newUuid != trackedUuid) {
                        if (newPokemon != null && newUuid != null) {
                            lastActivePokemon[player.method_5667()] = newUuid
                            FieldMoveHandler.setSelectedMove(player.method_5667(), 0)
                            
                            if (FieldMoveConfig.SHOW_MOVE_MESSAGES.get()) {
                                showMountedMoves(player, newPokemon)
                            }
                            continue
                        }
                        // The search found nothing while something was tracked, so the entry is
                        // dropped. If both are null they compare equal and this branch is not
                        // reached.
                        lastActivePokemon.remove(player.method_5667())
                    }
                }
            }
        }
        
        // Cleanup on shutdown
        ServerLifecycleEvents.SERVER_STOPPING.register {
            // Empties the tracking map so no entries carry over after the server stops.
            lastActivePokemon.clear()
        }
    }

    /**
     * Show available field moves when mounting a Pokemon
     */
    private fun showMountedMoves(player: class_3222, pokemonEntity: PokemonEntity) {
        val pokemon = pokemonEntity.pokemon
        val moves = pokemon.moveSet.moves
        
        // With no moves, nothing is printed and the action bar is left as it was.
        if (moves.isEmpty()) return
        
        // Empty lines before and after the list set it apart in chat.
        player.method_43496(class_2561.method_43473())
        
        // Header
        player.method_43496(
            class_2561.method_43470("========= ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("Field Moves").method_27695(class_124.field_1068, class_124.field_1067))
                .method_10852(class_2561.method_43470(" - ${pokemon.species.name} ").method_27695(class_124.field_1054, class_124.field_1067))
                .method_10852(class_2561.method_43470("Lv.${pokemon.level}").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(" =========").method_27692(class_124.field_1075))
        )
        
        // Each move
        moves.forEachIndexed { index, move ->
            val moveName = move.displayName.string
            val typeName = move.type.displayName.string
            // Unknown type names fall back to the same formatting as "normal".
            val typeColor = getTypeFormatting(move.type.name)
            val pp = "${move.currentPp}/${move.maxPp}"
            // A power of 0 or less shows "-"; otherwise it is truncated, so 90.0 becomes "90".
            val power = if (move.power > 0) move.power.toInt().toString() else "-"
            
            // Create clickable move
            val moveText = class_2561.method_43470("  ")
                .method_10852(class_2561.method_43470("[${index + 1}] $moveName")
                    .method_27692(class_124.field_1068)
                    .method_27694 { style ->
                        style.method_10958(
                            class_2558(
                                class_2558.class_2559.field_11750, // RUN_COMMAND
                                "/fieldmoves use ${index + 1}"
                            )
                        ).method_10949(
                            class_2568(
                                class_2568.class_5247.field_24342, // SHOW_TEXT
                                class_2561.method_43470("Click per usare $moveName!\n").method_27692(class_124.field_1060)
                                    .method_10852(class_2561.method_43470("Tipo: $typeName | ").method_27692(typeColor))
                                    .method_10852(class_2561.method_43470("Potenza: $power").method_27692(class_124.field_1076))
                            )
                        )
                    })
                .method_10852(class_2561.method_43470(" [$typeName]").method_27692(typeColor))
                .method_10852(class_2561.method_43470(" PP:$pp").method_27692(class_124.field_1060))
            
            // The click runs a 1-based command: the move at index 2 sends "/fieldmoves use 3".
            player.method_43496(moveText)
        }
        
        // Hint
        player.method_43496(
            class_2561.method_43470("  Right-Click mob = usa mossa | Right-Click Pokemon = cicla | /fm = menu")
                .method_27695(class_124.field_1080, class_124.field_1056)
        )
        player.method_43496(class_2561.method_43473())
        
        // Action bar - show selected move
        val actionBar = buildMoveBar(moves, 0)
        // Index 0 is highlighted here because every caller resets the selection to 0 just before
        // this.
        player.method_7353(actionBar, true)
    }

    /**
     * Build horizontal move bar for action bar
     */
    private fun buildMoveBar(moves: List<com.cobblemon.mod.common.api.moves.Move>, selectedIndex: Int): class_2561 {
        // method_10852 appends to this text in place, so the loop builds a single line.
        val result = class_2561.method_43473()
        
        moves.forEachIndexed { index, move ->
            if (index > 0) {
                result.method_10852(class_2561.method_43470("  ").method_27692(class_124.field_1063))
            }
            
            val moveName = move.displayName.string
            
            // If selectedIndex is outside the list, no entry is highlighted.
            if (index == selectedIndex) {
                // Selected: highlighted
                result.method_10852(class_2561.method_43470(">> [${index + 1}] $moveName <<")
                    .method_27695(class_124.field_1054, class_124.field_1067))
            } else {
                // Unselected
                result.method_10852(class_2561.method_43470("[${index + 1}] $moveName")
                    .method_27692(class_124.field_1080))
            }
        }
        
        return result
    }

    companion object {
        /**
         * Also used as the logger name below.
         */
        const val MOD_ID = "cobblemonfield"

        // Use LoggerFactory or create fallback to ensure logger is never null
        @JvmField
        val LOGGER: Logger = (LoggerFactory.getLogger(MOD_ID) ?: LoggerFactory.getLogger("$MOD_ID-fallback"))
        
        /**
         * Get Minecraft formatting for Pokemon type name.
         */
        fun getTypeFormatting(typeName: String): class_124 {
            // Matching ignores case through lowercase(), so "Fire" and "FIRE" both give
            // field_1061. Several types share a colour, such as ice and flying.
            return when (typeName.lowercase()) {
                "normal" -> class_124.field_1068      // WHITE
                "fire" -> class_124.field_1061        // RED
                "water" -> class_124.field_1078       // BLUE
                "electric" -> class_124.field_1054    // YELLOW
                "grass" -> class_124.field_1060       // GREEN
                "ice" -> class_124.field_1075         // AQUA
                "fighting" -> class_124.field_1079    // DARK_RED
                "poison" -> class_124.field_1064      // DARK_PURPLE
                "ground" -> class_124.field_1065      // GOLD
                "flying" -> class_124.field_1075      // AQUA
                "psychic" -> class_124.field_1076     // LIGHT_PURPLE
                "bug" -> class_124.field_1077         // DARK_GREEN
                "rock" -> class_124.field_1065        // GOLD
                "ghost" -> class_124.field_1064       // DARK_PURPLE
                "dragon" -> class_124.field_1058       // DARK_BLUE
                "dark" -> class_124.field_1063        // DARK_GRAY
                "steel" -> class_124.field_1080       // GRAY
                "fairy" -> class_124.field_1076       // LIGHT_PURPLE
                else -> class_124.field_1068
            }
        }
    }
}
