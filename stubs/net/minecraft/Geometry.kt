// Stand-in for Minecraft 1.21.1's geometry types (intermediary names): Vec3d (class_243),
// Box (class_238) and BlockPos (class_2338). Only the members the mod calls, plus what the
// stand-in world needs to answer box queries.
package net.minecraft

import kotlin.math.floor
import kotlin.math.sqrt

/** Vec3d: an immutable point or direction. */
open class class_243(@JvmField val field_1352: Double, @JvmField val field_1351: Double, @JvmField val field_1350: Double) {
    fun method_1019(v: class_243) = class_243(field_1352 + v.field_1352, field_1351 + v.field_1351, field_1350 + v.field_1350)
    fun method_1031(x: Double, y: Double, z: Double) = class_243(field_1352 + x, field_1351 + y, field_1350 + z)
    fun method_1020(v: class_243) = class_243(field_1352 - v.field_1352, field_1351 - v.field_1351, field_1350 - v.field_1350)
    fun method_1021(f: Double) = class_243(field_1352 * f, field_1351 * f, field_1350 * f)

    /** As in the game, a vector shorter than 1.0E-4 normalizes to zero. */
    fun method_1029(): class_243 {
        val length = method_1033()
        return if (length < 1.0E-4) class_243(0.0, 0.0, 0.0) else method_1021(1.0 / length)
    }

    fun method_1022(v: class_243) = method_1020(v).method_1033()
    fun method_1033() = sqrt(field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350)
    fun method_37267() = sqrt(field_1352 * field_1352 + field_1350 * field_1350)

    override fun toString() = "(%.1f, %.1f, %.1f)".format(field_1352, field_1351, field_1350)
}

/** Box: an axis-aligned box. */
class class_238(val minX: Double, val minY: Double, val minZ: Double, val maxX: Double, val maxY: Double, val maxZ: Double) {
    fun intersects(o: class_238) =
        minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ

    companion object {
        /** Box.of: a box of those full sizes around center. */
        @JvmStatic
        fun method_30048(center: class_243, dx: Double, dy: Double, dz: Double) = class_238(
            center.field_1352 - dx / 2, center.field_1351 - dy / 2, center.field_1350 - dz / 2,
            center.field_1352 + dx / 2, center.field_1351 + dy / 2, center.field_1350 + dz / 2
        )
    }
}

/** BlockPos: the block a point lies in. */
data class class_2338(val x: Int, val y: Int, val z: Int) {
    companion object {
        @JvmStatic
        fun method_49637(x: Double, y: Double, z: Double) = class_2338(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
    }
}
