// Stand-in for Cobblemon's ElementalType: a move's type, such as fire.
package com.cobblemon.mod.common.api.types

import net.minecraft.class_2561

class ElementalType(val name: String) {
    val displayName = class_2561.method_43470(name.replaceFirstChar { it.uppercase() })
}
