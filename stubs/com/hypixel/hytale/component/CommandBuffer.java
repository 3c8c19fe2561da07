// Stand-in for the game server: the buffer an interaction may queue store changes in (unused here).
package com.hypixel.hytale.component;

public class CommandBuffer<T> {
}
