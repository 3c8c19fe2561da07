// Stand-in for the game server: an asset map keyed by name.
package com.hypixel.hytale.assetstore.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultAssetMap<K, V> {

    private final Map<K, V> assetMap = new LinkedHashMap<>();

    public V getAsset(K key) {
        return assetMap.get(key);
    }

    /** Adds an asset, or replaces the one of that key. */
    public void putAsset(K key, V asset) {
        assetMap.put(key, asset);
    }
}
