/*
 * Lets the plugin take over fertilizing of a targeted block before the inherited soil-fertilizing
 * behaviour runs. The real and the simulated interaction each ask the plugin's
 * handleGiantFertilize first, and call the parent method only when it returns false. The plugin
 * reference is the only state the class holds.
 */
package de.fenmenex.mushrooms;

import com.hypixel.hytale.builtin.adventure.farming.interactions.FertilizeSoilInteraction;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public final class GiantFertilizeInteraction extends FertilizeSoilInteraction {

    /**
     * Set once in the constructor; the plugin decides in both overrides whether the parent
     * behaviour is skipped.
     */
    private final FenmenexMushrooms plugin;

    public GiantFertilizeInteraction(final FenmenexMushrooms plugin) {
        this.plugin = plugin;
    }

    @Override
    protected void interactWithBlock(
            final World world,
            final CommandBuffer<EntityStore> commandBuffer,
            final InteractionType interactionType,
            final InteractionContext interactionContext,
            final ItemStack itemStack,
            final Vector3i targetBlock,
            final CooldownHandler cooldownHandler) {
        // False as the last argument marks the real interaction; a true result ends it here, so
        // the parent never fertilizes this block.
        if (this.plugin.handleGiantFertilize(world, interactionContext, targetBlock, false)) {
            return;
        }

        super.interactWithBlock(world, commandBuffer, interactionType, interactionContext, itemStack, targetBlock, cooldownHandler);
    }

    @Override
    protected void simulateInteractWithBlock(
            final InteractionType interactionType,
            final InteractionContext interactionContext,
            final ItemStack itemStack,
            final World world,
            final Vector3i targetBlock) {
        // True as the last argument marks the simulated call; a true result likewise skips the
        // parent's simulation.
        if (this.plugin.handleGiantFertilize(world, interactionContext, targetBlock, true)) {
            return;
        }

        super.simulateInteractWithBlock(interactionType, interactionContext, itemStack, world, targetBlock);
    }
}
