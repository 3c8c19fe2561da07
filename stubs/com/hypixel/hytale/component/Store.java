// Stand-in for the game server: the components of a store's entities.
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

public class Store<T> {

    private final Map<Ref<T>, Map<ComponentType<T, ?>, Object>> components = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<T, C> type) {
        return (C) components.getOrDefault(ref, Map.of()).get(type);
    }

    public <C> void putComponent(Ref<T> ref, ComponentType<T, C> type, C component) {
        components.computeIfAbsent(ref, r -> new HashMap<>()).put(type, component);
    }
}
