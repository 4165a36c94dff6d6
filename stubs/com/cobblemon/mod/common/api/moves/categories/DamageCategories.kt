// Stand-in for Cobblemon's damage categories.
package com.cobblemon.mod.common.api.moves.categories

class DamageCategory(val name: String)

object DamageCategories {
    val PHYSICAL = DamageCategory("physical")
    val SPECIAL = DamageCategory("special")
    val STATUS = DamageCategory("status")
}
