// Stand-in for the game server: an asset map that also hands its assets out by index.
package com.hypixel.hytale.assetstore.map;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IndexedLookupTableAssetMap<K, V> extends DefaultAssetMap<K, V> {

    private final Map<K, Integer> indexes = new HashMap<>();
    private Object[] array = new Object[0];

    /** Adds an asset at the next index, or replaces the one of that key at its index. */
    @Override
    public void putAsset(K key, V asset) {
        super.putAsset(key, asset);
        int index = indexes.computeIfAbsent(key, k -> array.length);
        if (index == array.length) array = Arrays.copyOf(array, index + 1);
        array[index] = asset;
    }

    /** The asset's index, or {@link Integer#MIN_VALUE} when the key is unknown. */
    public int getIndex(K key) {
        return getIndexOrDefault(key, Integer.MIN_VALUE);
    }

    public int getIndexOrDefault(K key, int defaultValue) {
        return indexes.getOrDefault(key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public V getAsset(int index) {
        return index >= 0 && index < array.length ? (V) array[index] : null;
    }
}
