// Stand-in for the game server: the fertilizer's interaction; its soil fertilizing only says where it fertilized.
package com.hypixel.hytale.builtin.adventure.farming.interactions;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public class FertilizeSoilInteraction extends Interaction {

    @Override
    public void run(World world, InteractionContext context, Vector3i target, boolean simulate) {
        if (simulate) {
            simulateInteractWithBlock(InteractionType.Use, context, new ItemStack(), world, target);
        } else {
            interactWithBlock(world, new CommandBuffer<>(), InteractionType.Use, context, new ItemStack(), target,
                    new CooldownHandler());
        }
    }

    protected void interactWithBlock(World world, CommandBuffer<EntityStore> commandBuffer, InteractionType interactionType,
                                     InteractionContext context, ItemStack itemStack, Vector3i targetBlock,
                                     CooldownHandler cooldownHandler) {
        // Prints the target and nothing else: no block changes, and every argument but the target
        // is ignored, whereas the game's interaction fertilizes the soil it is used on.
        System.out.println("Soil fertilized at " + targetBlock.x + " " + targetBlock.y + " " + targetBlock.z);
    }

    protected void simulateInteractWithBlock(InteractionType interactionType, InteractionContext context,
                                             ItemStack itemStack, World world, Vector3i targetBlock) {
    }
}
