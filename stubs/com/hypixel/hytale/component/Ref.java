// Stand-in for the game server: a reference to an entity (a player, a chunk) of a store.
package com.hypixel.hytale.component;

public class Ref<T> {
}
