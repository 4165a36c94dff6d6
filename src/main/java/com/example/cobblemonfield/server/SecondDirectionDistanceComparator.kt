/*
 * Ranks elements by method_5858 taken against one fixed pokemonEntity, putting lower results
 * before higher ones.
 */
package com.example.cobblemonfield.server

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

import net.minecraft.class_1309

class SecondDirectionDistanceComparator<T>(private val pokemonEntity: PokemonEntity) : Comparator<T> {
    override fun compare(a : T, b : T): Int {
        // Only class_1309 elements are accepted, since both casts throw otherwise, and a tie
        // returns zero.
        return compareValues((a as class_1309).method_5858(pokemonEntity), (b as class_1309).method_5858(pokemonEntity))
    }
}
