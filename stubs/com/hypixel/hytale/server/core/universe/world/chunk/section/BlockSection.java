// Stand-in for the game server: the block ids of 32 x 32 x 32 cells, 0 (Empty) where nothing was set.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

public class BlockSection {

    private final int[] blocks = new int[32768];

    public boolean isSolidAir() {
        for (int block : blocks) if (block != 0) return false;
        return true;
    }

    public boolean contains(int blockId) {
        for (int block : blocks) if (block == blockId) return true;
        return false;
    }

    public int get(int index) {
        return blocks[index];
    }

    public void set(int index, int blockId) {
        blocks[index] = blockId;
    }
}
