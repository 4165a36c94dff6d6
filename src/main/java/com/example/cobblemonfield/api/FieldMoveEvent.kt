/*
 * Builds two Fabric events around one Data record of the server player, the Pokemon, its move and
 * its entity: PRE combines its listeners into one yes/no answer, and POST notifies every listener
 * in turn.
 */
package com.example.cobblemonfield.api

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.event.EventFactory
import net.minecraft.class_3222

/**
 * 现场招式事件系统
 * 其他 mod 可以通过注册监听器拦截招式执行
 */
object FieldMoveEvent {

    /**
     * 招式执行前事件
     * @return true = 继续执行, false = 取消
     */
    fun interface PreCallback {
        fun onFieldMovePre(event: Data): Boolean
    }

    /**
     * 招式执行后事件
     */
    fun interface PostCallback {
        fun onFieldMovePost(event: Data)
    }

    data class Data(
        val player: class_3222,
        val pokemon: Pokemon,
        val move: Move,
        val pokemonEntity: PokemonEntity
    )

    /**
     * Because all stops at the first false, listeners after a cancelling one are never asked; with
     * no listeners the result is true, so the move proceeds.
     */
    @JvmField
    val PRE: Event<PreCallback> = EventFactory.createArrayBacked(PreCallback::class.java) { listeners ->
        PreCallback { event ->
            listeners.all { it.onFieldMovePre(event) }
        }
    }

    @JvmField
    val POST: Event<PostCallback> = EventFactory.createArrayBacked(PostCallback::class.java) { listeners ->
        PostCallback { event ->
            listeners.forEach { it.onFieldMovePost(event) }
        }
    }
}
