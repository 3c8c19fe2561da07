// Stand-in for the game server: loads the block and interaction assets, one world and the plug-in, then
// takes console commands, one a line, as a player would act.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.adventure.farming.interactions.FertilizeSoilInteraction;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.joml.Vector3i;

public final class HytaleServer {

    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2);

    /** The root interaction that using fertilizer runs. */
    public static final String FERTILIZER_ROOT = "Root_Fertilizer";
    /** 10 sections of 32 blocks. */
    private static final int WORLD_HEIGHT = 320;

    private final World world = new World("default");
    private final Ref<EntityStore> player = new Ref<>();
    private final JavaPlugin plugin;

    /** Boots the server; the plug-in's data directory lies under root. */
    public HytaleServer(Path root) throws Exception {
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                HytaleServer.class.getResourceAsStream("/blocks.txt"), StandardCharsets.UTF_8))) {
            list.lines().filter(line -> !line.isBlank() && !line.startsWith("#")).forEach(line -> {
                String[] c = line.trim().split("\\s+");
                BlockType.getAssetMap().putAsset(c[0],
                        new BlockType(c[0], BlockMaterial.valueOf(c[1]), c.length > 2 ? c[2] : null));
            });
        }
        FertilizeSoilInteraction fertilizer = new FertilizeSoilInteraction();
        Interaction.getAssetMap().putAsset("Fertilizer_Use", fertilizer);
        RootInteraction.getAssetMap().putAsset(FERTILIZER_ROOT, new RootInteraction(fertilizer));
        world.getEntityStore().getStore().putComponent(player, PlayerRef.getComponentType(), new PlayerRef());
        Universe.get().getWorlds().put("default", world);
        plugin = PluginManager.load(root);
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.command(line);
        server.stop();
        System.exit(0);
    }

    /** Shuts the plug-in down; the world goes on. */
    public void stop() {
        PluginManager.shutdown(plugin);
    }

    /** Runs one console command and prints its answer; a wrong line is answered with one line saying so. */
    public void command(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "set" -> {
                    int id = blockId(a[4]);
                    onWorld(() -> {
                        section(a, true).set(blockIndex(a), id);
                        return null;
                    });
                }
                case "get" -> System.out.println(onWorld(() -> {
                    BlockSection section = section(a, false);
                    return section == null ? "not loaded"
                            : BlockType.getAssetMap().getAsset(section.get(blockIndex(a))).getId();
                }));
                case "count" -> {
                    int id = blockId(a[1]);
                    System.out.println(onWorld(() -> {
                        int count = 0;
                        ChunkStore chunks = world.getChunkStore();
                        for (long index : chunks.getChunkIndexes()) {
                            BlockChunk chunk = chunks.getStore().getComponent(chunks.getChunkReference(index),
                                    BlockChunk.getComponentType());
                            for (int s = 0; s < WORLD_HEIGHT / 32; s++)
                                for (int i = 0; i < 32768; i++) if (chunk.getSection(s).get(i) == id) count++;
                        }
                        return count;
                    }));
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
                case "use" -> {
                    Vector3i target = new Vector3i(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                    InteractionContext context = new InteractionContext(player);
                    Operation fertilizer = RootInteraction.getAssetMap().getAsset(FERTILIZER_ROOT).getOperation(0);
                    onWorld(() -> {
                        fertilizer.run(world, context, target, true);
                        fertilizer.run(world, context, target, false);
                        return null;
                    });
                    System.out.println(context.getState().state);
                }
                default -> throw new IllegalArgumentException("no such command");
            }
        } catch (Exception e) {
            System.out.println("wrong command line: " + line + " (" + e.getMessage() + ")");
        }
    }

    private <T> T onWorld(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, world::execute).join();
    }

    /** The section of the cell X Y Z that the command names; null when its chunk is not loaded and load is false. */
    private BlockSection section(String[] a, boolean load) {
        int x = Integer.parseInt(a[1]);
        int y = Objects.checkIndex(Integer.parseInt(a[2]), WORLD_HEIGHT);
        long index = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(Integer.parseInt(a[3])));
        ChunkStore chunks = world.getChunkStore();
        Ref<ChunkStore> ref = load ? chunks.loadChunk(index) : chunks.getChunkReference(index);
        return ref == null ? null : chunks.getStore().getComponent(ref, BlockChunk.getComponentType()).getSection(y >> 5);
    }

    private static int blockId(String name) {
        int id = BlockType.getAssetMap().getIndex(name);
        if (id == Integer.MIN_VALUE) throw new IllegalArgumentException("no block " + name);
        return id;
    }

    private static int blockIndex(String[] a) {
        return ChunkUtil.indexBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }
}
