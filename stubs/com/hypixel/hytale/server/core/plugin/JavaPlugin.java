// Stand-in for the game server: the base class of a plug-in, whose life cycle the host drives.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public abstract class JavaPlugin {

    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }
}
