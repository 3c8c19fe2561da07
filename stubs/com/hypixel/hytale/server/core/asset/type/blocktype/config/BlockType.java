// Stand-in for the game server: a block type, with the block type asset map.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.protocol.BlockMaterial;

public class BlockType {

    private static final IndexedLookupTableAssetMap<String, BlockType> ASSET_MAP = new IndexedLookupTableAssetMap<>();

    private final String id;
    private final BlockMaterial material;
    /** The crop's farming configuration, here only its name; null for a block that doesn't grow. */
    private String farming;

    public BlockType(String id, BlockMaterial material, String farming) {
        this.id = id;
        this.material = material;
        this.farming = farming;
    }

    public static IndexedLookupTableAssetMap<String, BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public BlockMaterial getMaterial() {
        return material;
    }

    public String getFarming() {
        return farming;
    }
}
