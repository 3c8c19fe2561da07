// Stand-in for the game server: the blocks of one loaded chunk column, 10 sections stacked.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockChunk {

    private static final ComponentType<ChunkStore, BlockChunk> COMPONENT_TYPE = new ComponentType<>();

    private final BlockSection[] sections = new BlockSection[10];

    public BlockChunk() {
        for (int i = 0; i < sections.length; i++) sections[i] = new BlockSection();
    }

    public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
        return COMPONENT_TYPE;
    }

    public BlockSection getSection(int index) {
        return sections[index];
    }
}
