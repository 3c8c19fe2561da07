// Stand-in for the game server: the loaded chunks of a world, each an entity holding a BlockChunk.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

public class ChunkStore {

    private final World world;
    private final Store<ChunkStore> store = new Store<>();
    private final Map<Long, Ref<ChunkStore>> chunks = new HashMap<>();

    public ChunkStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public LongSet getChunkIndexes() {
        return new LongOpenHashSet(chunks.keySet());
    }

    /** The loaded chunk's reference, or null when it is not loaded. */
    public Ref<ChunkStore> getChunkReference(long chunkIndex) {
        return chunks.get(chunkIndex);
    }

    /** Loads the chunk, here as an empty one, unless it is loaded already. */
    public Ref<ChunkStore> loadChunk(long chunkIndex) {
        return chunks.computeIfAbsent(chunkIndex, index -> {
            Ref<ChunkStore> ref = new Ref<>();
            store.putComponent(ref, BlockChunk.getComponentType(), new BlockChunk());
            return ref;
        });
    }
}
