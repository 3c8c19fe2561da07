// Stand-in for the game server: one step of a root interaction.
package com.hypixel.hytale.server.core.modules.interaction.interaction.operation;

import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.world.World;

import org.joml.Vector3i;

public interface Operation {

    /** Runs on a block, in its simulated pass (only predicting the outcome) or its real one. */
    void run(World world, InteractionContext context, Vector3i target, boolean simulate);
}
