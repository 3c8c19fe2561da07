// Stand-in for the game server: an interaction, with the interaction asset map.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;

public abstract class Interaction implements Operation {

    private static final IndexedLookupTableAssetMap<String, Interaction> ASSET_MAP = new IndexedLookupTableAssetMap<>();

    public static IndexedLookupTableAssetMap<String, Interaction> getAssetMap() {
        return ASSET_MAP;
    }
}
