// Stand-in for Minecraft 1.21.1's Vec3d (class_243), with the members the mod calls. Box
// (class_238) and BlockPos (class_2338) are in their own Java files.
package net.minecraft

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
