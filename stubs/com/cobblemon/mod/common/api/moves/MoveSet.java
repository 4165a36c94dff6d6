// Stand-in for Cobblemon's MoveSet: the moves a Pokemon knows. It is in Java: the mod reads it
// both as `moveSet.moves` and as `moveSet.getMoves()`, which only a Java getter allows.
package com.cobblemon.mod.common.api.moves;

import java.util.List;

public class MoveSet {
    private final List<Move> moves;

    public MoveSet(List<Move> moves) {
        this.moves = moves;
    }

    public List<Move> getMoves() {
        return moves;
    }
}
