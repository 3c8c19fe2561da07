package de.fenmenex.mushrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3i;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 and 5: fertilizer grows giant mushrooms where there is room, and fertilizes everything else. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GiantTest {

    private static final String RED = "Plant_Crop_Mushroom_Cap_Red";

    private Console console;

    @BeforeAll
    void start(@TempDir Path root) throws Exception {
        console = new Console(root, "{\"mushrooms\":{\"Cap_Brown\":{\"giantColor\":\"\"}}}");
        // Console.await returns quietly after 15 seconds even if the takeover never happens, so a
        // missed takeover shows up later as a failed assertion.
        Console.await(() -> Interaction.getAssetMap().getAsset("Fertilizer_Use") instanceof GiantFertilizeInteraction, 15);
    }

    /**
     * Counts of the giant's block, trunk and crystal, one per line in that order.
     */
    private String redPalette() {
        return console.run("count Plant_Crop_Mushroom_Block_Red", "count Plant_Crop_Mushroom_Block_Red_Trunk",
                "count Rock_Crystal_Red_Block");
    }

    @Test
    void growsTheStructureInTheSpeciesPalette() {
        console.floor("Soil_Dirt", 64, 0, 0, 8, 8);
        console.run("set 4 65 4 " + RED);
        // The simulated pass alone gives its verdict and places nothing.
        World world = Universe.get().getWorlds().get("default");
        // A fresh Ref rather than the server's player, so this context is made here and its state
        // can be read after the run.
        InteractionContext context = new InteractionContext(new Ref<>());
        // Runs the fertilizer root's first operation with simulate true on the world's executor,
        // as the server's use command does; join waits for it to end.
        CompletableFuture.runAsync(() -> RootInteraction.getAssetMap().getAsset(HytaleServer.FERTILIZER_ROOT)
                .getOperation(0).run(world, context, new Vector3i(4, 65, 4), true), world::execute).join();
        assertEquals(InteractionState.Finished, context.getState().state);
        assertEquals("0\n0\n0", redPalette());

        int dirt = console.count("Soil_Dirt");
        // use runs the simulated pass and then the real one on one context, and prints the final
        // state.
        assertEquals("Finished", console.run("use 4 65 4"));
        assertEquals("9\n3\n1", redPalette());
        // The cap's own cell becomes trunk, and the cap of the giant starts three cells higher, at
        // y 68.
        assertEquals("Plant_Crop_Mushroom_Block_Red_Trunk", console.run("get 4 65 4"));
        assertEquals("Plant_Crop_Mushroom_Block_Red", console.run("get 4 68 4"));
        assertEquals(dirt - 1, console.count("Soil_Dirt"));
    }

    @Test
    void refusesTheGiantWithoutRoom() {
        console.floor("Soil_Dirt", 64, 20, 20, 28, 28);
        // Stone two cells above the cap leaves too little room for the giant.
        console.run("set 24 65 24 " + RED, "set 24 67 24 Rock_Stone");
        String palette = redPalette();
        assertEquals("[message] Not enough room here for a giant mushroom to grow.\nFailed", console.run("use 24 65 24"));
        // Compared with the counts taken just before, not with zero, since the first test may
        // already have grown a giant.
        assertEquals(palette, redPalette());
        assertEquals(RED + "\nEmpty\nRock_Stone", console.run("get 24 65 24", "get 24 66 24", "get 24 67 24"));
    }

    @Test
    void fertilizesSoilOtherwise() {
        // Cap_Brown has an empty giantColor in this config, so fertilizer is expected to fall back
        // to the host's soil fertilizing, on the cap and on the dirt alike.
        console.run("set 40 64 4 Soil_Dirt", "set 40 65 4 Plant_Crop_Mushroom_Cap_Brown");
        assertEquals("Soil fertilized at 40 65 4\nFinished", console.run("use 40 65 4"));
        assertEquals("Soil fertilized at 40 64 4\nFinished", console.run("use 40 64 4"));
        assertEquals("0", console.run("count Plant_Crop_Mushroom_Block_Brown"));
    }

    @AfterAll
    void close() {
        console.close();
    }
}
