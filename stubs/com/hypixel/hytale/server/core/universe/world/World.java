// Stand-in for the game server: a world with its own thread, its chunks and its entities.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World {

    private final ExecutorService thread;
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final EntityStore entityStore = new EntityStore();

    public World(String name) {
        thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "world-" + name));
    }

    /** Runs the task on the world's thread, where its chunks and entities are read and changed. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }
}
