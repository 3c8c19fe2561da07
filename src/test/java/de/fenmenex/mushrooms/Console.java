package de.fenmenex.mushrooms;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** The stand-in server with the plug-in loaded under a folder of its own, and what its console prints. */
final class Console implements AutoCloseable {

    private final PrintStream systemOut = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final HytaleServer server;
    final Path config;

    /** Boots with this config.json, or with none when it is null. */
    Console(Path root, String configJson) throws Exception {
        config = root.resolve("mods/Fenmenex_Mushrooms/config.json");
        if (configJson != null) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, configJson);
        }
        System.setOut(new PrintStream(printed, true));
        server = new HytaleServer(root);
    }

    /** Runs the commands and returns what they printed. */
    String run(String... commands) {
        printed.reset();
        for (String command : commands) server.command(command);
        return printed.toString().trim();
    }

    int count(String block) {
        return Integer.parseInt(run("count " + block));
    }

    /** Sets a floor of the block at height y, x and z from the first to the last, both included. */
    void floor(String block, int y, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) server.command("set " + x + " " + y + " " + z + " " + block);
    }

    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(200);
        }
    }

    @Override
    public void close() {
        server.stop();
        System.setOut(systemOut);
    }
}
