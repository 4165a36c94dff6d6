// Stand-in for Cobblemon's Move: a move a Pokemon knows, with its PP.
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.moves.categories.DamageCategory
import com.cobblemon.mod.common.api.types.ElementalType
import net.minecraft.class_2561

class Move(val name: String, val type: ElementalType, val damageCategory: DamageCategory, val power: Double, val maxPp: Int) {
    var currentPp = maxPp
    val displayName: class_2561 = class_2561.method_43470(name.replaceFirstChar { it.uppercase() })
}
