// Stand-in for Cobblemon's cobblemonResource: the Identifier cobblemon:path.
package com.cobblemon.mod.common.util

import net.minecraft.class_2960

fun cobblemonResource(path: String) = class_2960("cobblemon", path)
