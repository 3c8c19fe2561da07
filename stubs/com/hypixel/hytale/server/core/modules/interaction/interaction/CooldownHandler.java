// Stand-in for the game server: the cooldowns of an interaction (unused here).
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
