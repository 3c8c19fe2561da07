// Stand-in for the game server: the item an interaction is used with (unused here).
package com.hypixel.hytale.server.core.inventory;

public class ItemStack {
}
