// Stand-in for Minecraft 1.21.1's Box (class_238). It is in Java, as in the game, so that Box.of
// is a static method (see class_2561.java).
package net.minecraft;

/** Box: an axis-aligned box. */
public class class_238 {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** Whether a point lies in the box, as the stand-in world's box queries ask. */
    public boolean contains(class_243 p) {
        return p.field_1352 >= minX && p.field_1352 < maxX && p.field_1351 >= minY && p.field_1351 < maxY
            && p.field_1350 >= minZ && p.field_1350 < maxZ;
    }

    /** Box.of: a box of those full sizes around center. */
    public static class_238 method_30048(class_243 center, double dx, double dy, double dz) {
        return new class_238(center.field_1352 - dx / 2, center.field_1351 - dy / 2, center.field_1350 - dz / 2,
            center.field_1352 + dx / 2, center.field_1351 + dy / 2, center.field_1350 + dz / 2);
    }
}
