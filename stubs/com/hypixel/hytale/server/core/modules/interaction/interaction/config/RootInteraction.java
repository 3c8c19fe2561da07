// Stand-in for the game server: what an item's use runs, as a list of operations.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;

public class RootInteraction {

    private static final DefaultAssetMap<String, RootInteraction> ASSET_MAP = new DefaultAssetMap<>();

    private final Operation[] operations;

    public RootInteraction(Operation... operations) {
        this.operations = operations;
    }

    public static DefaultAssetMap<String, RootInteraction> getAssetMap() {
        return ASSET_MAP;
    }

    public Operation getOperation(int index) {
        return operations[index];
    }
}
