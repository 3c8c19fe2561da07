// Stand-in for the game server: what a block is made of.
package com.hypixel.hytale.protocol;

public enum BlockMaterial {
    Empty, Solid
}
