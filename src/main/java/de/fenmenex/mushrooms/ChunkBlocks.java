package de.fenmenex.mushrooms;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * Block access of the plugin, through the world's chunk store. Called on the world's thread; never
 * loads a chunk. A cell outside the world's height or in a chunk that is not loaded reads as
 * {@link Integer#MIN_VALUE} and is never written.
 */
final class ChunkBlocks {

    /** A chunk column holds 10 sections of 32 blocks height. */
    static final int SECTIONS = 10;

    private ChunkBlocks() {
    }

    static boolean chunkContains(World world, Ref<ChunkStore> ref, int blockId) {
        for (int y = 0; y < SECTIONS; y++) {
            BlockSection section = sectionAtIndex(world, ref, y);
            if (section != null && section.contains(blockId)) return true;
        }
        return false;
    }

    /** Section y of the chunk, covering heights y*32 to y*32+31, or null. */
    static BlockSection sectionAtIndex(World world, Ref<ChunkStore> ref, int y) {
        if (y < 0 || y >= SECTIONS) return null;
        BlockChunk chunk = world.getChunkStore().getStore().getComponent(ref, BlockChunk.getComponentType());
        return chunk == null ? null : chunk.getSection(y);
    }

    static Ref<ChunkStore> getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkStore().getChunkReference(chunkIndex);
    }

    static int getBlock(World world, int x, int y, int z) {
        BlockSection section = sectionAt(world, x, y, z);
        return section == null ? Integer.MIN_VALUE : section.get(ChunkUtil.indexBlock(x, y, z));
    }

    /** Places the named block; true when it was placed. */
    static boolean setBlock(World world, int x, int y, int z, String blockName) {
        int blockId = BlockType.getAssetMap().getIndex(blockName);
        BlockSection section = sectionAt(world, x, y, z);
        if (blockId == Integer.MIN_VALUE || section == null) return false;
        section.set(ChunkUtil.indexBlock(x, y, z), blockId);
        return true;
    }

    private static BlockSection sectionAt(World world, int x, int y, int z) {
        Ref<ChunkStore> ref = getChunkIfLoaded(world,
                ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        return ref == null ? null : sectionAtIndex(world, ref, y >> 5);
    }
}
