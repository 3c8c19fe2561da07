package de.fenmenex.mushrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 and 6: mushrooms spread over their ground, until the plug-in shuts down. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpreadTest {

    private static final String RED = "Plant_Crop_Mushroom_Cap_Red";

    private Console console;

    @BeforeAll
    void fields(@TempDir Path root) throws Exception {
        console = new Console(root, "{\"spreadIntervalSeconds\":5,\"spreadChancePercent\":100,"
                + "\"mushrooms\":{\"Cap_Brown\":{\"enabled\":false}}}");
        // Chunk 0,0: Soil_Dirt and Rock_Stone in a checkerboard, red caps on ten dirt cells, one beside
        // chunk 1,0, which is not loaded.
        for (int x = 0; x < 32; x++)
            for (int z = 0; z < 32; z++) console.run("set " + x + " 64 " + z + ((x + z) % 2 == 0 ? " Soil_Dirt" : " Rock_Stone"));
        for (int x = 4; x < 32; x += 10)
            for (int z = 4; z < 32; z += 10) console.run("set " + x + " 65 " + z + " " + RED);
        console.run("set 31 65 9 " + RED);
        // Chunk 0,2: sixteen brown caps, a species switched off, apart on dirt.
        console.floor("Soil_Dirt", 64, 0, 64, 31, 95);
        for (int x = 3; x < 32; x += 8)
            for (int z = 67; z < 96; z += 8) console.run("set " + x + " 65 " + z + " Plant_Crop_Mushroom_Cap_Brown");
        // Chunk 2,0: twelve Common_Brown crowded on dry dirt, more than the density limit of 10.
        console.floor("Soil_Dirt_Dry", 64, 64, 0, 72, 8);
        console.floor("Plant_Crop_Mushroom_Common_Brown", 65, 66, 3, 69, 5);
    }

    @Test
    @Order(1)
    void spreadsOverItsGroundOnly() throws Exception {
        Console.await(() -> console.count(RED) > 10, 30);
        // Stopped here so that the fields hold still while they are read; the next test checks that they do.
        console.server.stop();
        int reds = 0;
        for (int x = 0; x < 32; x++)
            for (int z = 0; z < 32; z++) {
                if (!console.run("get " + x + " 65 " + z).equals(RED)) continue;
                reds++;
                assertEquals(0, (x + z) % 2, "a red cap over stone at " + x + " 65 " + z);
            }
        assertTrue(reds > 10);
        assertEquals(reds, console.count(RED));
        assertEquals("not loaded", console.run("get 32 65 9"));
        assertEquals(16, console.count("Plant_Crop_Mushroom_Cap_Brown"));
        assertEquals(12, console.count("Plant_Crop_Mushroom_Common_Brown"));
    }

    @Test
    @Order(2)
    void stopsSpreadingAtShutdown() {
        int reds = console.count(RED);
        console.run("wait 6");
        assertEquals(reds, console.count(RED));
    }

    @AfterAll
    void close() {
        console.close();
    }
}
