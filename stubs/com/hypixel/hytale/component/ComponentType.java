// Stand-in for the game server: the key of one kind of component in a store.
package com.hypixel.hytale.component;

public class ComponentType<T, C> {
}
