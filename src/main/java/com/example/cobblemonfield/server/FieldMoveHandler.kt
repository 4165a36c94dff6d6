package com.example.cobblemonfield.server

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import com.example.cobblemonfield.api.FieldMoveEvent
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_238
import net.minecraft.class_2561
import net.minecraft.class_3218
import net.minecraft.class_3222

/**
 * Server-side handler for field move requests from clients.
 * 
 * 🔒 THREAD-SAFETY: Per-player locks for cooldown checks, ConcurrentHashMap for state
 * 
 * This object processes all server-side logic for moves and provides
 * state management methods for move selection and cycling.
 */
object FieldMoveHandler {
    
    // Thread-safe state with concurrent access support
    private val cooldowns = ConcurrentHashMap<UUID, Long>()
    /**
     * Indexes are stored unchecked and may exceed the current Pokemon's moveset size.
     */
    private val selectedMoves = ConcurrentHashMap<UUID, Int>()
    
    // Last move cycle time per player, used for debouncing
    private val lastCycleTime = ConcurrentHashMap<UUID, Long>()
    
    // Per-player locks for fine-grained concurrency control
    private val playerLocks = ConcurrentHashMap<UUID, ReentrantLock>()
    
    /**
     * Entries are always stored lowercase.
     */
    private val blacklistedMoves = Collections.synchronizedSet(mutableSetOf<String>())
    private val disabledPlayers = Collections.synchronizedSet(mutableSetOf<UUID>())
    
    /**
     * Gets or creates a lock for a player
     */
    private fun getPlayerLock(uuid: UUID): ReentrantLock {
        // computeIfAbsent is atomic, so concurrent callers for one player get the same lock.
        return playerLocks.computeIfAbsent(uuid) { ReentrantLock() }
    }
    
    /**
     * Checks if a player is currently in battle.
     */
    fun isPlayerInBattle(player: class_3222): Boolean {
        // Any Throwable from the battle registry counts as not in battle, so the move is allowed
        // to go on.
        return try {
            Cobblemon.battleRegistry.getBattleByParticipatingPlayerId(player.method_5667()) != null
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Checks if a Pokemon is currently busy
     * 
     * Detects:
     * - Busy Pokemon
     * - Tethered Pokemon
     */
    private fun isPokemonBusy(entity: PokemonEntity): Boolean {
        return try {
            // Check if Pokemon is busy
            if (entity.isBusy) return true
            
            // Check if Pokemon is tethered
            if (entity.tethering != null) return true
            
            false
        } catch (e: Throwable) {
            // Fall back to the tethering check alone
            try {
                entity.tethering != null
            } catch (e2: Throwable) {
                false
            }
        }
    }
    
    /**
     * Locates the player's ridden Pokemon, or else the nearest owned,
     * living, non-busy Pokemon around the player.
     */
    fun findPlayerPokemon(player: class_3222): PokemonEntity? {
        // Priority 1: Check if player is riding (vehicle)
        player.method_5854()?.let { vehicle ->
            if (vehicle is PokemonEntity) return vehicle
        }
        
        // The ridden check comes first because it does not need this level; any other level type
        // yields null.
        val level = player.method_37908() as? class_3218 ?: return null
        
        // Priority 2: Scan for walking companion Pokemon
        val searchBox = class_238.method_30048(player.method_19538(), 64.0, 32.0, 64.0)
        val nearbyEntities = level.method_8390(
            PokemonEntity::class.java,
            searchBox
        ) { entity ->
            entity.method_5805() &&
            entity.method_35057()?.method_5667() == player.method_5667() &&
            !isPokemonBusy(entity)  // Skip tethered/busy Pokemon
        }
        
        // If multiple candidates, choose nearest
        return nearbyEntities.minByOrNull { it.method_5858(player) }
    }
    
    /**
     * Handles a move request with an optional target entity.
     *
     * @param player Server player requesting the move
     * @param moveIndex Index of the move in selected Pokemon's moveset
     * @param pokemonUuid UUID of the player's Pokemon
     * @param targetEntity Optional target entity, or null
     */
    fun handleMoveRequest(
        player: class_1657,
        moveIndex: Int,
        pokemonUuid: UUID,
        targetEntity: class_1309? = null
    ) {
        // Only class_3222 players are handled; any other player is logged and dropped.
        if (player !is class_3222) {
            CobblemonFieldMod.LOGGER.warn("handleMoveRequest called with non-server player")
            return
        }
        
        // Battle check
        if (isPlayerInBattle(player)) return

        // Quick disabled check without lock
        if (disabledPlayers.contains(player.method_5667())) {
            if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                player.method_43496(
                    class_2561.method_43471("message.cobblemonfield.disabled")
                )
            }
            return
        }
        
        // Validate Pokemon is player's
        val pokemonEntity = findPlayerPokemon(player)
        if (pokemonEntity == null) {
            if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                player.method_43496(
                    class_2561.method_43471("message.cobblemonfield.not_riding")
                )
            }
            return
        }
        
        // The UUID sent with the request must match the entity found on the server, which is the
        // ridden one first and otherwise the nearest match.
        if (pokemonEntity.method_5667() != pokemonUuid) {
            CobblemonFieldMod.LOGGER.warn("Pokemon UUID mismatch: expected ${pokemonEntity.method_5667()}, got $pokemonUuid")
            return
        }
        
        val pokemon = pokemonEntity.pokemon
        val moveSet = pokemon.moveSet.getMoves()
        
        // Validate move index
        if (moveIndex < 0 || moveIndex >= moveSet.size) {
            // An empty moveset logs "max: -1" and any index is rejected.
            CobblemonFieldMod.LOGGER.warn("Invalid move index: $moveIndex (max: ${moveSet.size - 1})")
            return
        }
        
        val move = moveSet[moveIndex]
        
        // Blacklist check
        val moveNameLower = move.name.lowercase()
        // Names are compared in lowercase, and the add, remove and lookup methods lowercase their
        // input too.
        if (blacklistedMoves.contains(moveNameLower)) {
            if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                player.method_43496(
                    class_2561.method_43469("message.cobblemonfield.move_blacklisted", move.displayName.string)
                )
            }
            return
        }
        
        // Category check
        val category = move.damageCategory.name.uppercase()
        // The list is rebuilt from config on every request, so toggles apply to the next move;
        // with all three off, every move is rejected.
        val allowedCategories = mutableListOf<String>().apply {
            if (FieldMoveConfig.ALLOW_PHYSICAL.get()) add("PHYSICAL")
            if (FieldMoveConfig.ALLOW_SPECIAL.get()) add("SPECIAL")
            if (FieldMoveConfig.ALLOW_STATUS.get()) add("STATUS")
        }
        
        if (category !in allowedCategories) {
            if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                player.method_43496(
                    class_2561.method_43469("message.cobblemonfield.category_disabled", category)
                )
            }
            return
        }
        
        // PP check
        if (FieldMoveConfig.PP_COST_ENABLED.get() && move.currentPp <= 0) {
            if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                player.method_43496(
                    class_2561.method_43469("message.cobblemonfield.no_pp", move.displayName.string)
                )
            }
            return
        }
        
        // Cooldown check with per-player lock
        val currentTime = System.currentTimeMillis()
        // Ticks are converted at 50 ms each, so 40 ticks gives 2000 ms.
        val cooldownMs = FieldMoveConfig.COOLDOWN_TICKS.get() * 50L
        val playerUuid = player.method_5667()
        
        val playerLock = getPlayerLock(playerUuid)
        // The check and the stamp happen under one per-player lock, so two requests arriving
        // together cannot both see an expired cooldown and both run.
        val canExecute = playerLock.withLock {
            val lastUse = cooldowns[playerUuid] ?: 0L
            // A player with no entry uses lastUse 0, so currentTime minus 0 far exceeds any
            // cooldown and the first use always passes.
            if (currentTime - lastUse < cooldownMs) {
                if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                    val remainingMs = cooldownMs - (currentTime - lastUse)
                    // With 2000 ms of cooldown used 1200 ms ago, 800 ms remain and the message
                    // shows "0.8"; 30 ms remaining shows "0.1" rather than "0.0".
                    val remainingSeconds = ((remainingMs / 1000.0).coerceAtLeast(0.1))
                    player.method_43496(
                        class_2561.method_43469(
                            "message.cobblemonfield.cooldown",
                            "%.1f".format(remainingSeconds)
                        )
                    )
                }
                false
            } else {
                // The cooldown is stamped before the PRE event and the executor run; only
                // onFailure removes it again.
                cooldowns[playerUuid] = currentTime
                true
            }
        }
        
        if (!canExecute) return
        
        // Pre-execution event
        val preEventData = FieldMoveEvent.Data(player, pokemon, move, pokemonEntity)
        // Returning false from a PRE listener stops the move here, and the cooldown stamped above
        // stays in place.
        if (!FieldMoveEvent.PRE.invoker().onFieldMovePre(preEventData)) {
            CobblemonFieldMod.LOGGER.debug("Field move cancelled by event handler")
            return
        }
        
        // Log execution
        CobblemonFieldMod.LOGGER.debug(
            "Executing field move: ${move.displayName.string} by ${pokemon.species.name} (player: ${player.method_5477().string})"
        )
        
        // Success callback: handles PP and posts event
        val onSuccess: () -> Unit = {
            // Consume PP
            if (FieldMoveConfig.PP_COST_ENABLED.get()) {
                // The floor at 0 keeps PP from going negative even if it changed between the check
                // and this callback.
                move.currentPp = (move.currentPp - 1).coerceAtLeast(0)
            }
            
            // Post-execution event
            val postEventData = FieldMoveEvent.Data(player, pokemon, move, pokemonEntity)
            FieldMoveEvent.POST.invoker().onFieldMovePost(postEventData)
            
            CobblemonFieldMod.LOGGER.debug("Field move executed successfully")
        }
        
        // Failure callback: resets cooldown
        val onFailure: () -> Unit = {
            playerLock.withLock {
                // Removing the entry lets the player retry at once, because a missing entry reads
                // as lastUse 0.
                cooldowns.remove(playerUuid)
            }
            if (FieldMoveConfig.SHOW_ERROR_MESSAGES.get()) {
                player.method_43496(
                    class_2561.method_43471("message.cobblemonfield.move_failed")
                )
            }
        }
        
        // Execute move with optional target
        val success = MoveExecutor.execute(player, pokemon, move, pokemonEntity, onSuccess, onFailure, targetEntity)

        // A false return runs onFailure here as well, which clears the cooldown and may send the
        // failure message.
        if (!success) {
            onFailure()
        }
    }
    
    /**
     * Sets disabled status for a player
     */
    fun setPlayerDisabled(playerUuid: UUID, disabled: Boolean) {
        if (disabled) {
            disabledPlayers.add(playerUuid)
        } else {
            disabledPlayers.remove(playerUuid)
        }
    }
    
    /**
     * Checks if a player is disabled
     */
    fun isPlayerDisabled(playerUuid: UUID): Boolean {
        return disabledPlayers.contains(playerUuid)
    }
    
    /**
     * Adds a move to the blacklist
     */
    fun addBlacklistedMove(moveName: String) {
        blacklistedMoves.add(moveName.lowercase())
    }
    
    /**
     * Removes a move from the blacklist
     */
    fun removeBlacklistedMove(moveName: String) {
        blacklistedMoves.remove(moveName.lowercase())
    }
    
    /**
     * Checks if a move is blacklisted
     */
    fun isMoveBlacklisted(moveName: String): Boolean {
        return blacklistedMoves.contains(moveName.lowercase())
    }
    
    /**
     * Gets the complete blacklist
     */
    fun getBlacklistedMoves(): Set<String> {
        // Returns a copy, so callers can iterate it without holding the set's monitor and cannot
        // change the blacklist.
        return blacklistedMoves.toSet()
    }
    
    /**
     * Clears the cooldown for a specific player
     */
    fun clearCooldown(playerUuid: UUID) {
        cooldowns.remove(playerUuid)
    }
    
    /**
     * Gets the remaining cooldown for a player (in milliseconds)
     */
    fun getRemainingCooldown(playerUuid: UUID): Long {
        // No entry means no cooldown, so the result is 0.
        val lastUse = cooldowns[playerUuid] ?: return 0L
        val currentTime = System.currentTimeMillis()
        val cooldownMs = FieldMoveConfig.COOLDOWN_TICKS.get() * 50L
        val elapsed = currentTime - lastUse
        return (cooldownMs - elapsed).coerceAtLeast(0L)
    }
    
    /**
     * Gets the currently selected move for a player
     */
    fun getSelectedMove(playerUuid: UUID): Int {
        return selectedMoves[playerUuid] ?: 0
    }
    
    /**
     * Manually sets the selected move for a player
     */
    fun setSelectedMove(playerUuid: UUID, index: Int) {
        selectedMoves[playerUuid] = index
    }
    
    /**
     * Cycles to the next move, debounced to one cycle per 150ms
     */
    fun cycleMove(playerUuid: UUID, moveCount: Int): Int {
        // A count of zero or less returns 0 and avoids a modulo by zero below.
        if (moveCount <= 0) return 0
        
        val currentTime = System.currentTimeMillis()
        val lastCycle = lastCycleTime[playerUuid] ?: 0L
        
        // 150ms debounce
        if (currentTime - lastCycle < 150L) {
            return selectedMoves[playerUuid] ?: 0
        }
        
        // Only accepted cycles move the timestamp, so a call within 150 ms of the last accepted
        // one returns the current index unchanged.
        lastCycleTime[playerUuid] = currentTime
        
        val current = selectedMoves[playerUuid] ?: 0
        // With current 3 and 4 moves, the next index wraps to 0.
        val next = (current + 1) % moveCount
        selectedMoves[playerUuid] = next
        return next
    }
    
    /**
     * Clears the selected move for a player
     */
    fun clearSelectedMove(playerUuid: UUID) {
        selectedMoves.remove(playerUuid)
    }
    
    /**
     * Clean up all data for a player
     */
    fun cleanupPlayer(playerUuid: UUID) {
        // Disabled status is kept here; only clearAll removes it.
        cooldowns.remove(playerUuid)
        selectedMoves.remove(playerUuid)
        lastCycleTime.remove(playerUuid)
        // A later request simply creates a fresh lock for this player.
        playerLocks.remove(playerUuid)
        MoveExecutor.cleanupPlayer(playerUuid)
    }
    
    /**
     * Clears all data
     */
    fun clearAll() {
        cooldowns.clear()
        selectedMoves.clear()
        lastCycleTime.clear()
        playerLocks.clear()
        // Unlike cleanupPlayer, this also wipes the disabled players and the blacklist.
        disabledPlayers.clear()
        blacklistedMoves.clear()
        MoveExecutor.clearAll()
    }
}
