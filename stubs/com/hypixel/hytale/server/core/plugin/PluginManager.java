// Stand-in for the game server: loads the plug-in that manifest.json names and drives its life cycle.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class PluginManager {

    private PluginManager() {
    }

    /** Creates the main class with its data directory, mods/GROUP_NAME under root, then sets it up and starts it. */
    public static JavaPlugin load(Path root) throws Exception {
        JsonObject manifest;
        try (Reader in = new InputStreamReader(PluginManager.class.getResourceAsStream("/manifest.json"),
                StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        Path dataDirectory = root.resolve("mods")
                .resolve(manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
