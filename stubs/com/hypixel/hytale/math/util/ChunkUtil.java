// Stand-in for the game server: chunk columns of 32 x 32 blocks, sections of 32 x 32 x 32.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {

    private ChunkUtil() {
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    public static int xOfChunkIndex(long chunkIndex) {
        return (int) (chunkIndex >> 32);
    }

    public static int zOfChunkIndex(long chunkIndex) {
        return (int) chunkIndex;
    }

    /** The chunk coordinate of a block coordinate. */
    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    /** The lowest block coordinate of a chunk coordinate. */
    public static int minBlock(int chunk) {
        return chunk << 5;
    }

    /** The index of a block in its section. */
    public static int indexBlock(int x, int y, int z) {
        return (y & 31) << 10 | (z & 31) << 5 | x & 31;
    }

    public static int xFromIndex(int index) {
        return index & 31;
    }

    public static int yFromIndex(int index) {
        return index >> 10 & 31;
    }

    public static int zFromIndex(int index) {
        return index >> 5 & 31;
    }
}
