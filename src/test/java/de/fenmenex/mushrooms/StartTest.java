package de.fenmenex.mushrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: the plug-in configures itself and takes over the mushrooms. */
class StartTest {

    /**
     * With the default per-method lifecycle each test gets a new instance and thus an empty
     * folder, so no test sees another's config.
     */
    @TempDir
    Path root;

    private JsonObject written(Console console) throws Exception {
        return JsonParser.parseString(Files.readString(console.config)).getAsJsonObject();
    }

    @Test
    void createsConfigWithDefaults() throws Exception {
        // With null no file exists before boot, so the file read below must be one the plug-in
        // created.
        try (Console console = new Console(root, null)) {
            JsonObject config = written(console);
            assertEquals(60, config.get("spreadIntervalSeconds").getAsInt());
            assertEquals(70.0, config.get("spreadChancePercent").getAsDouble());
            JsonObject mushrooms = config.getAsJsonObject("mushrooms");
            assertEquals(21, mushrooms.size());
            // The whole entry is compared, so an extra or missing key fails as well as a wrong
            // value.
            assertEquals(JsonParser.parseString("{\"enabled\":true,\"ground\":\"Soil_Dirt_Cold\",\"giantColor\":\"Blue\"}"),
                    mushrooms.get("Flatcap_Blue"));
        }
    }

    @Test
    void normalizesConfigAndWritesItBack() throws Exception {
        // Every top-level value is out of range: expected back are 2 seconds as 60, 250 percent as
        // 100, 0 spreads as 50, horizontal radius 12 as 8 and vertical radius -3 as 1.
        String config = "{\"spreadIntervalSeconds\":2,\"spreadChancePercent\":250,\"maxSpreadsPerCycle\":0,"
                + "\"densityRadiusHorizontal\":12,\"densityRadiusVertical\":-3,\"mushrooms\":{"
                + "\"Cap_Red\":{\"enabled\":false,\"giantColor\":\"Pink\"},"
                + "\"Cap_Brown\":{\"ground\":\"\",\"giantColor\":\"\"},"
                + "\"Custom_Spore\":{\"ground\":\"Soil_Clay\"}}}";
        try (Console console = new Console(root, config)) {
            JsonObject written = written(console);
            assertEquals(60, written.get("spreadIntervalSeconds").getAsInt());
            assertEquals(100.0, written.get("spreadChancePercent").getAsDouble());
            assertEquals(50, written.get("maxSpreadsPerCycle").getAsInt());
            assertEquals(8, written.get("densityRadiusHorizontal").getAsInt());
            assertEquals(1, written.get("densityRadiusVertical").getAsInt());
            JsonObject mushrooms = written.getAsJsonObject("mushrooms");
            // 21 default species plus Custom_Spore; species missing from the input, such as
            // Boomshroom_Large, are filled in.
            assertEquals(22, mushrooms.size());
            // The switch stays off, while Pink is replaced by Red and the missing ground is filled
            // with Soil_Dirt.
            assertEquals(JsonParser.parseString("{\"enabled\":false,\"ground\":\"Soil_Dirt\",\"giantColor\":\"Red\"}"),
                    mushrooms.get("Cap_Red"));
            // An empty ground is filled in and enabled added as true, but the empty giantColor is
            // kept.
            assertEquals(JsonParser.parseString("{\"enabled\":true,\"ground\":\"Soil_Dirt\",\"giantColor\":\"\"}"),
                    mushrooms.get("Cap_Brown"));
            // A species outside the defaults is kept exactly as given, with no keys added.
            assertEquals(JsonParser.parseString("{\"ground\":\"Soil_Clay\"}"), mushrooms.get("Custom_Spore"));
            assertNotNull(mushrooms.get("Boomshroom_Large"));
        }
    }

    @Test
    void takesOverMushroomsAfterStart() throws Exception {
        try (Console console = new Console(root, "{\"giantGrowthEnabled\":false}")) {
            BlockType red = BlockType.getAssetMap().getAsset("Plant_Crop_Mushroom_Cap_Red");
            assertNotNull(red.getFarming());
            Console.await(() -> Interaction.getAssetMap().getAsset("Fertilizer_Use") instanceof GiantFertilizeInteraction, 15);

            Interaction giant = assertInstanceOf(GiantFertilizeInteraction.class,
                    Interaction.getAssetMap().getAsset("Fertilizer_Use"));
            assertSame(giant, Interaction.getAssetMap().getAsset(Interaction.getAssetMap().getIndex("Fertilizer_Use")));
            assertSame(giant, RootInteraction.getAssetMap().getAsset(HytaleServer.FERTILIZER_ROOT).getOperation(0));
            // red is the object fetched before the takeover, so its farming is expected to be
            // cleared on that very object rather than the asset being replaced.
            assertNull(red.getFarming());
            assertNull(BlockType.getAssetMap().getAsset("Plant_Crop_Mushroom_Boomshroom_Large").getFarming());

            // With giant growth switched off, fertilizer on a mushroom fertilizes as the host does.
            console.run("set 4 64 4 Soil_Dirt", "set 4 65 4 Plant_Crop_Mushroom_Cap_Red");
            // With giant growth switched off in this config, the host's soil fertilizing runs on
            // the cap's own cell.
            assertEquals("Soil fertilized at 4 65 4\nFinished", console.run("use 4 65 4"));
        }
    }
}
