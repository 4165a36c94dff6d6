// Stand-in for Cobblemon's PoseType.
package com.cobblemon.mod.common.entity

enum class PoseType {
    /**
     * Cobblemon has more poses than these.
     */
    STAND, FLY, HOVER, SWIM, FLOAT, GLIDE;

    companion object {
        val FLYING_POSES = setOf(FLY, HOVER)
        val SWIMMING_POSES = setOf(SWIM, FLOAT)
    }
}
