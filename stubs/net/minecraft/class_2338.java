// Stand-in for Minecraft 1.21.1's BlockPos (class_2338). It is in Java, as in the game, so that
// ofFloored is a static method (see class_2561.java).
package net.minecraft;

/** BlockPos: the block a point lies in. The stand-in world asks only its height. */
public class class_2338 {
    public final int y;

    private class_2338(int y) {
        this.y = y;
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(y));
    }
}
