// Stand-in for the game server: how an interaction was started.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Use
}
