// Stand-in for the game server: how an interaction ended.
package com.hypixel.hytale.protocol;

public enum InteractionState {
    Finished, Failed
}
