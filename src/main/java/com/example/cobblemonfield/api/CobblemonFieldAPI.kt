package com.example.cobblemonfield.api

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.example.cobblemonfield.FieldMoveConfig
import com.example.cobblemonfield.server.DamageCalculator
import com.example.cobblemonfield.server.FieldMoveHandler
import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import java.util.UUID

/**
 * Cobblemon Field Moves API
 * 用于其他 mod 与 Cobblemon Field Moves 进行交互
 */
object CobblemonFieldAPI {

    /**
     * Written by setServer and read by every lookup below. Volatile so each thread sees the latest
     * instance. While it is null, the lookups return empty lists or false.
     */
    @Volatile
    private var currentServer: MinecraftServer? = null

    /**
     * 获取当前服务器实例
     */
    fun getServer(): MinecraftServer? = currentServer

    /**
     * 设置当前服务器实例
     */
    fun setServer(server: MinecraftServer?) {
        currentServer = server
    }

    /**
     * 获取玩家当前骑乘的 Pokemon 实体
     * @param player 玩家实例
     * @return PokemonEntity 或 null
     */
    fun getPlayerMount(player: class_1657): PokemonEntity? {
        // Server players are resolved through FieldMoveHandler. Any other player falls back to a
        // cast, which yields null when the result is not a PokemonEntity.
        return when (player) {
            is class_3222 -> FieldMoveHandler.findPlayerPokemon(player)
            else -> player.method_5854() as? PokemonEntity
        }
    }

    /**
     * 获取玩家当前骑乘的 Pokemon 数据
     * @param player 玩家实例
     * @return Pokemon 或 null
     */
    fun getMountedPokemon(player: class_1657): Pokemon? {
        return getPlayerMount(player)?.pokemon
    }

    /**
     * 检查玩家是否可以使用现场招式
     * @param player 玩家实例
     * @return 是否可以使用
     */
    fun canUseFieldMoves(player: class_1657): Boolean {
        val playerUuid = player.method_5667()
        // The per-player disabled flag is checked before the mount lookup, so a disabled player is
        // refused even while mounted.
        if (FieldMoveHandler.isPlayerDisabled(playerUuid)) return false
        if (getPlayerMount(player) == null) return false
        return true
    }

    /**
     * 检查某个招式是否可以使用
     * @param move 招式实例
     * @return 是否可以使用
     */
    fun canUseMove(move: Move): Boolean {
        if (FieldMoveHandler.isMoveBlacklisted(move.name)) return false

        // Upper-casing makes the match ignore the case of the category name. An unknown category
        // is refused.
        val category = move.damageCategory.name.uppercase()
        return when (category) {
            "PHYSICAL" -> FieldMoveConfig.ALLOW_PHYSICAL.get()
            "SPECIAL" -> FieldMoveConfig.ALLOW_SPECIAL.get()
            "STATUS" -> FieldMoveConfig.ALLOW_STATUS.get()
            else -> false
        }
    }

    /**
     * 计算招式对目标造成的伤害
     * @param pokemon 使用招式的 Pokemon
     * @param move 招式
     * @param target 目标
     * @return 计算后的伤害值
     */
    fun calculateDamage(pokemon: Pokemon, move: Move, target: class_1309): Float {
        return DamageCalculator.calculateDamage(pokemon, move, target)
    }

    /**
     * 设置玩家禁用/启用现场招式
     * @param playerUuid 玩家 UUID
     * @param enabled 是否启用 (true=启用, false=禁用)
     */
    fun setFieldMovesEnabled(playerUuid: UUID, enabled: Boolean) {
        // The handler stores a disabled flag, so enabled is inverted here and again in
        // isFieldMovesEnabled.
        FieldMoveHandler.setPlayerDisabled(playerUuid, !enabled)
    }

    /**
     * 检查玩家的现场招式是否已启用
     * @param playerUuid 玩家 UUID
     * @return true = 已启用, false = 已禁用
     */
    fun isFieldMovesEnabled(playerUuid: UUID): Boolean {
        return !FieldMoveHandler.isPlayerDisabled(playerUuid)
    }

    /**
     * 将招式加入黑名单
     * @param moveName 招式名称
     */
    fun blacklistMove(moveName: String) {
        FieldMoveHandler.addBlacklistedMove(moveName)
    }

    /**
     * 将招式从黑名单移除
     * @param moveName 招式名称
     */
    fun unblacklistMove(moveName: String) {
        FieldMoveHandler.removeBlacklistedMove(moveName)
    }

    /**
     * 获取黑名单中的所有招式
     * @return 黑名单招式名称集合
     */
    fun getBlacklistedMoves(): Set<String> {
        return FieldMoveHandler.getBlacklistedMoves()
    }

    /**
     * 清除玩家冷却时间
     * @param playerUuid 玩家 UUID
     */
    fun clearCooldown(playerUuid: UUID) {
        FieldMoveHandler.clearCooldown(playerUuid)
    }

    /**
     * 获取玩家剩余冷却时间 (ticks)
     * @param playerUuid 玩家 UUID
     * @return 剩余冷却时间，<=0 表示无冷却
     */
    fun getRemainingCooldown(playerUuid: UUID): Long {
        // The handler counts milliseconds; a started tick (50 ms) counts as a whole one.
        return (FieldMoveHandler.getRemainingCooldown(playerUuid) + 49) / 50
    }

    /**
     * 设置招式冷却时间
     * @param ticks 冷却时间（游戏刻）
     */
    fun setCooldownTicks(ticks: Int) {
        // Clamped to 0..1200 ticks, so 5000 is stored as 1200 and -5 as 0.
        val clamped = ticks.coerceIn(0, 1200)
        FieldMoveConfig.COOLDOWN_TICKS.set(clamped)
    }

    /**
     * 获取配置的冷却时间
     */
    fun getCooldownTicks(): Int = FieldMoveConfig.COOLDOWN_TICKS.get()

    /**
     * 设置伤害倍率
     * @param multiplier 伤害倍率
     */
    fun setDamageMultiplier(multiplier: Double) {
        // Only the lower bound is enforced: -2.0 becomes 0.0, and 10.0 is kept as is.
        val clamped = multiplier.coerceAtLeast(0.0)
        FieldMoveConfig.DAMAGE_MULTIPLIER.set(clamped)
    }

    /**
     * 获取伤害倍率
     */
    fun getDamageMultiplier(): Double = FieldMoveConfig.DAMAGE_MULTIPLIER.get()

    /**
     * 启用/禁用 PP 消耗
     * @param enabled 是否启用
     */
    fun setPPCostEnabled(enabled: Boolean) {
        FieldMoveConfig.PP_COST_ENABLED.set(enabled)
    }

    /**
     * 获取是否启用 PP 消耗
     */
    fun isPPCostEnabled(): Boolean = FieldMoveConfig.PP_COST_ENABLED.get()

    /**
     * 获取最大施放距离
     */
    fun getMaxRange(): Double = FieldMoveConfig.MAX_RANGE.get()

    /**
     * 获取骑乘 Pokemon 的招式列表 (名称)
     * 这个方法为其他 mod 提供了调用接口
     */
    fun getMoveNamesForVehicle(playerUuid: UUID, vehicleUuid: UUID): List<String> {
        val server = currentServer ?: return emptyList()
        val player = server.method_3760().method_14602(playerUuid) ?: return emptyList()
        val pokemon = FieldMoveHandler.findPlayerPokemon(player) ?: return emptyList()

        // 确保是当前骑乘的 Pokemon
        if (pokemon.method_5667() != vehicleUuid) return emptyList()

        // The list follows moveSet order, so a position here is the index executeMoveByIndex
        // expects.
        return pokemon.pokemon.moveSet.moves.map { it.name.toString() }
    }

    /**
     * 通过外部触发招式执行
     * @param playerUuid 玩家 UUID
     * @param moveIndex 招式索引 (0-3)
     * @return 是否成功触发
     */
    fun executeMoveByIndex(playerUuid: UUID, moveIndex: Int): Boolean {
        // Only indices 0 to 3 are accepted. Anything else fails before any lookup.
        if (moveIndex < 0 || moveIndex > 3) return false

        val server = currentServer ?: return false
        val player = server.method_3760().method_14602(playerUuid) ?: return false
        val pokemon = FieldMoveHandler.findPlayerPokemon(player) ?: return false

        // This does not check the result of handleMoveRequest. True only means the request was
        // passed on, not that the move ran.
        FieldMoveHandler.handleMoveRequest(player, moveIndex, pokemon.method_5667())
        return true
    }

    /**
     * 通过外部触发招式执行
     * @param playerUuid 玩家 UUID
     * @param moveName 招式名称
     * @return 是否成功触发
     */
    fun executeMoveByName(playerUuid: UUID, moveName: String): Boolean {
        val server = currentServer ?: return false
        val player = server.method_3760().method_14602(playerUuid) ?: return false
        val pokemon = FieldMoveHandler.findPlayerPokemon(player) ?: return false

        val moves = pokemon.pokemon.moveSet.moves
        // The match ignores case, and with duplicate names the first index wins.
        val moveIndex = moves.indexOfFirst { it.name.equals(moveName, ignoreCase = true) }
        if (moveIndex < 0) return false

        // The player and Pokemon are looked up again there, and indices above 3 are rejected.
        return executeMoveByIndex(playerUuid, moveIndex)
    }

    /**
     * 检查玩家是否在冷却时间内
     * @param playerUuid 玩家 UUID
     * @return 是否在冷却时间内
     */
    fun isOnCooldown(playerUuid: UUID): Boolean {
        // Only a positive remainder counts. Zero or negative means no cooldown.
        return getRemainingCooldown(playerUuid) > 0
    }
}
