/*
 * Keeps mushroom crop blocks spreading across loaded chunks and turns fertilized mushrooms into
 * recorded giant structures. At start the plugin loads and rewrites its JSON config and reads the
 * bundled structure CSVs. It then resolves block names to numeric ids on a retrying schedule. Only
 * once some species resolves does it mark itself ready, strip native farming from the default
 * mushroom types and swap in its own fertilizer interaction. A fixed-rate timer then asks each
 * world thread to start a pass, which snapshots the chunk indexes into a per-world PassState and
 * walks them in budgeted slices until every chunk is seen or the spread cap is hit. Spreading,
 * density counting and giant growth all read blocks through blockAt, which reports unloaded chunks
 * as Integer.MIN_VALUE so they never count as ground, air or room.
 */
package de.fenmenex.mushrooms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.builtin.adventure.farming.interactions.FertilizeSoilInteraction;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Spreads mushroom crop blocks onto neighbouring ground blocks and lets
 * fertilized mushroom blocks grow into giant structures.
 *
 * <p>Per world a pass slices its chunk set: each re-scheduled slice processes at
 * most {@link #SLICE_BLOCK_BUDGET} blocks of {@link BlockSection} data and at most
 * {@link #SLICE_CHUNK_BUDGET} chunks. Spreading is a density-gated random walk
 * around each mushroom.
 */
public class FenmenexMushrooms extends JavaPlugin {

    /** Prefix of the mushroom crop block IDs. */
    private static final String ITEM_PREFIX = "Plant_Crop_Mushroom_";

    /** Default species (block name without prefix) with their ground block and giant color. */
    private static final String[][] SPECIES_DEFAULTS = {
            {"Cap_Red", "Soil_Dirt", "Red"},
            {"Cap_Brown", "Soil_Dirt", "Brown"},
            {"Cap_White", "Soil_Dirt_Dry", "White"},
            {"Cap_Green", "Soil_Dirt_Burnt", "Green"},
            {"Cap_Poison", "Plant_Crop_Mushroom_Block_Purple", "White"},
            {"Common_Brown", "Soil_Dirt_Dry", "Brown"},
            {"Common_Blue", "Plant_Moss_Block_Blue", "Blue"},
            {"Common_Lime", "Plant_Moss_Block_Green", "Yellow"},
            {"Flatcap_Blue", "Soil_Dirt_Cold", "Blue"},
            {"Flatcap_Green", "Plant_Moss_Block_Blue", "Green"},
            {"Glowing_Blue", "Soil_Dirt_Cold", "Blue"},
            {"Glowing_Green", "Plant_Moss_Block_Green", "Green"},
            {"Glowing_Orange", "Soil_Dirt_Poisoned", "Red"},
            {"Glowing_Purple", "Plant_Crop_Mushroom_Block_Purple", "Purple"},
            {"Glowing_Red", "Wood_Crystal_Trunk", "Red"},
            {"Glowing_Violet", "Soil_Sand_Ashen", "Purple"},
            {"Shelve_Brown", "Wood_Oak_Trunk", "Brown"},
            {"Shelve_Green", "Wood_Ash_Trunk", "Green"},
            {"Shelve_Yellow", "Wood_Redwood_Trunk", "Yellow"},
            {"Boomshroom_Small", "Soil_Clay", "Yellow"},
            {"Boomshroom_Large", "Soil_Clay", "Yellow"},
    };

    /** Giant-stage palettes, keyed by mushroom color: {capBlock, trunkBlock, otherBlock}. */
    private static final Map<String, String[]> GIANT_PALETTES = new LinkedHashMap<>();
    static {
        // Keys here are the only non-empty colors normalizeConfig accepts for giantColor, and each
        // default species names one of them; for example Cap_Poison maps to "White", so its giants
        // use the white cap, white trunk and white crystal blocks. Array order matters because a
        // structure row's layer value 0, 1 or 2 indexes straight into it.
        GIANT_PALETTES.put("Green",
                new String[]{"Plant_Crop_Mushroom_Block_Green", "Wood_Fir_Trunk_Full", "Rock_Crystal_Green_Block"});
        GIANT_PALETTES.put("Purple",
                new String[]{"Plant_Crop_Mushroom_Block_Purple", "Wood_Petrified_Trunk_Full", "Rock_Crystal_Purple_Block"});
        GIANT_PALETTES.put("Yellow",
                new String[]{"Plant_Crop_Mushroom_Block_Yellow", "Wood_Fir_Trunk_Full", "Rock_Crystal_Yellow_Block"});
        GIANT_PALETTES.put("Red",
                new String[]{"Plant_Crop_Mushroom_Block_Red", "Plant_Crop_Mushroom_Block_Red_Trunk", "Rock_Crystal_Red_Block"});
        GIANT_PALETTES.put("Brown",
                new String[]{"Plant_Crop_Mushroom_Block_Brown", "Plant_Crop_Mushroom_Block_Brown_Trunk", "Rock_Crystal_Yellow_Block"});
        GIANT_PALETTES.put("White",
                new String[]{"Plant_Crop_Mushroom_Block_White", "Plant_Crop_Mushroom_Block_White_Trunk", "Rock_Crystal_White_Block"});
        GIANT_PALETTES.put("Blue",
                new String[]{"Plant_Crop_Mushroom_Block_Blue", "Plant_Crop_Mushroom_Block_Blue_Trunk", "Rock_Crystal_Blue_Block"});
    }

    /**
     * Pretty printing only shapes the config.json that loadConfig writes back after normalizing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * One config.json entry per species, keyed by the crop block name with ITEM_PREFIX removed. A
     * value left null is filled by normalizeConfig from the matching default; entries whose key is
     * not in SPECIES_DEFAULTS are never filled, so resolveBlockIds skips them unless enabled and
     * ground are both set.
     */
    private static class MushroomEntry {
        Boolean enabled;
        /**
         * Name of the ground block; resolveBlockIds also accepts the same name with "_Full"
         * appended, so either variant counts as valid ground.
         */
        String ground;
        String giantColor; // "" = never grows giant
        MushroomEntry() {}
        MushroomEntry(boolean enabled, String ground, String giantColor) {
            this.enabled = enabled;
            this.ground = ground;
            this.giantColor = giantColor;
        }
    }

    /**
     * These initial values apply when no config.json parses; normalizeConfig enforces the ranges,
     * e.g. chance in (0, 100], horizontal radius 1 to 8 and vertical radius 0 to 4.
     */
    private static class MushroomsConfig {
        /**
         * Both the first delay and the period of the spread timer; start clamps it to at least 5
         * seconds.
         */
        Integer spreadIntervalSeconds = 60;
        /**
         * Compared against nextDouble() * 100 per mushroom found, so 70.0 lets about 70 of every
         * 100 scanned mushrooms try to spread.
         */
        Double spreadChancePercent = 70.0;
        /**
         * Caps successful placements for one whole pass across all its slices, not per slice or
         * per chunk.
         */
        Integer maxSpreadsPerCycle = 50;
        /**
         * countSameType includes the mushroom itself, so with 10 a mushroom stops spreading once
         * it and 9 more of its own type sit in its box.
         */
        Integer densityLimit = 10;
        /**
         * Half-width of that box in X and Z; with 4 here and vertical 1 the box is 9 by 3 by 9,
         * 243 cells.
         */
        Integer densityRadiusHorizontal = 4;
        Integer densityRadiusVertical = 1;
        Boolean giantGrowthEnabled = true;
        Map<String, MushroomEntry> mushrooms = new LinkedHashMap<>();
    }

    /**
     * Replaced by loadConfig when a parsed config is present, otherwise these defaults are
     * normalized in place.
     */
    private MushroomsConfig config = new MushroomsConfig();

    /** One spreadable species: its crop block, its ground blocks, and the giant palette. */
    private static final class Species {
        /**
         * Full block id such as "Plant_Crop_Mushroom_Cap_Red", passed by name to placeBlock for
         * every spread.
         */
        final String blockName;
        /**
         * Ids the cell below a spread target must hold; resolveBlockIds adds only resolved ids, so
         * the Integer.MIN_VALUE unloaded sentinel is never in it.
         */
        final IntOpenHashSet groundIds;
        /**
         * The same array object held in GIANT_PALETTES, returned as is by resolveGiantPalette.
         */
        final String[] giantPalette; // [capBlock, trunkBlock, otherBlock] or null = never grows giant
        Species(String blockName, IntOpenHashSet groundIds, String[] giantPalette) {
            this.blockName = blockName;
            this.groundIds = groundIds;
            this.giantPalette = giantPalette;
        }
    }

    /** A recorded giant structure: rows of {dx, dy, dz, layer 0=cap 1=trunk 2=other} relative to the mushroom block. */
    private static final class GiantStructure {
        /**
         * Sorted by dy ascending in loadGiantStructures, so placement builds from the lowest row
         * upward.
         */
        final int[][] rows;
        GiantStructure(int[][] rows) { this.rows = rows; }
    }

    /**
     * Starts empty so handleGiantFertilize declines until loadGiantStructures has found at least
     * one file.
     */
    private GiantStructure[] giantStructures = new GiantStructure[0];

    /**
     * Filled only by resolveBlockIds; a scanned block id leads straight to its ground set and
     * palette.
     */
    private final Int2ObjectOpenHashMap<Species> speciesById = new Int2ObjectOpenHashMap<>();
    /**
     * Same ids as the speciesById keys, kept as a set for the chunk and section presence checks
     * and the per-cell membership test.
     */
    private final IntOpenHashSet mushroomIds = new IntOpenHashSet();
    /**
     * Id 0 plus whatever Air and Empty resolve to; isEmpty and isReplaceableAbove treat these as
     * free cells.
     */
    private final IntOpenHashSet emptyBlockIds = new IntOpenHashSet();
    /**
     * Shared by the chance rolls and the walk steps; giant growth uses positionHash instead, so
     * its choice is repeatable.
     */
    private final Random random = new Random();
    private ScheduledFuture<?> spreadTask;
    /**
     * Volatile because shutdown sets it on one thread while timer ticks, slices and fertilize
     * handling read it on others.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Set on the scheduler thread once at least one species resolved; until then no pass starts
     * and handleGiantFertilize returns false.
     */
    private volatile boolean resolved = false;

    /** At most this many blocks are scanned per slice. */
    private static final int SLICE_BLOCK_BUDGET = 524_288;
    /** And at most this many chunks per slice. */
    private static final int SLICE_CHUNK_BUDGET = 2048;
    /** Gap between slices on the world thread. */
    private static final long SLICE_DELAY_MS = 40L;

    /**
     * Cursor over one pass; it is read and written by the slices, which run on the world thread,
     * and the same object is reused for the next pass of that world.
     */
    private static final class PassState {
        /**
         * Snapshot of the world's chunk indexes taken at pass start, nulled whenever the pass
         * ends.
         */
        long[] chunks;
        int cursor;
        int spreadCount;
        /**
         * True from startPass until the pass finishes, errors or is aborted; startPass drops timer
         * ticks while it is set.
         */
        boolean running;
    }

    // One persistent pass state per world; a pass only starts once the previous one finished.
    private final ConcurrentHashMap<World, PassState> passes = new ConcurrentHashMap<>();

    public FenmenexMushrooms(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
    }

    /**
     * Order matters: the config must be loaded before resolveBlockIds reads config.mushrooms and
     * before the interval below is read.
     */
    @Override
    protected void start() {
        loadConfig();
        loadGiantStructures();
        // Resolution runs 3 seconds later on the scheduler and retries itself, so spreading and
        // giant growth stay off until it succeeds.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> resolveBlockIds(1), 3, TimeUnit.SECONDS);
        int interval = Math.max(config.spreadIntervalSeconds, 5);
        spreadTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Ticks before resolution or after shutdown do nothing and are not queued up.
            if (!resolved || shuttingDown) return;
            // Wrapping the whole tick matters because a fixed-rate task that throws is not run
            // again by the executor.
            try {
                // Each world's pass is started on that world's own thread via execute, where the
                // slice's chunk reads and block writes then happen.
                Universe.get().getWorlds().forEach((name, world) ->
                    world.execute(() -> {
                        try { startPass(world); } catch (Exception ignored) {}
                    }));
            } catch (Exception ignored) {}
        }, interval, interval, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        // Set first so any slice already queued sees it before the pass map is cleared.
        shuttingDown = true;
        // false lets a tick that is already running finish rather than interrupting it.
        if (spreadTask != null) spreadTask.cancel(false);
        passes.clear(); // running slices notice shuttingDown and abort
    }

    /**
     * Builds speciesById and mushroomIds from config, counting species whose crop block and at
     * least one ground block resolve. Attempt 1 runs 3 s after start and each empty result
     * reschedules 5 s later, so attempt 10 runs about 48 s in; if all ten resolve nothing, the
     * plugin stays inactive.
     */
    private void resolveBlockIds(int attempt) {
        if (shuttingDown) return;
        int resolvedCount = 0;
        try {
            // Adds without clearing; later attempts add the same ids again, which the set ignores.
            resolveEmptyBlockIds();
            // Cleared at each attempt so a retry rebuilds from scratch instead of mixing with an
            // earlier partial result.
            speciesById.clear();
            mushroomIds.clear();
            for (Map.Entry<String, MushroomEntry> entry : config.mushrooms.entrySet()) {
                MushroomEntry e = entry.getValue();
                // Disabled entries, and entries lacking enabled or ground, contribute nothing.
                if (e == null || e.enabled == null || !e.enabled || e.ground == null || e.ground.isEmpty()) continue;
                String blockName = ITEM_PREFIX + entry.getKey();
                int id = safeIndex(blockName);
                if (id == Integer.MIN_VALUE) continue;
                IntOpenHashSet groundIds = new IntOpenHashSet();
                int primary = safeIndex(e.ground);
                if (primary != Integer.MIN_VALUE) groundIds.add(primary);
                // Example: ground "Soil_Dirt" admits "Soil_Dirt" and "Soil_Dirt_Full", whichever
                // of them resolve.
                int full = safeIndex(e.ground + "_Full");
                if (full != Integer.MIN_VALUE) groundIds.add(full);
                // A species with no resolvable ground could never spread, so it is left out
                // entirely, giant growth included.
                if (groundIds.isEmpty()) continue;
                // A null palette, from an empty or unknown color or an unresolved palette block,
                // still registers the species for spreading.
                speciesById.put(id, new Species(blockName, groundIds, resolveGiantPalette(e.giantColor)));
                mushroomIds.add(id);
                resolvedCount++;
            }
        } catch (Exception ignored) {
        }
        // A partial result cut short by an exception still counts: one resolved species is enough,
        // and native spread removal and the interaction patch run only on this path, which ends
        // the retries.
        if (resolvedCount > 0) {
            resolved = true;
            neutralizeNativeSpread();
            patchFertilizerInteraction();
            return;
        }
        // Attempts run from 1 to 10; after that no retry is scheduled.
        if (attempt < 10) {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> resolveBlockIds(attempt + 1), 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Clears the farming configuration of the default mushroom block types, so
     * the native farming no longer spreads them and only this plugin's sliced
     * spread keeps the fields growing.
     */
    private int neutralizeNativeSpread() {
        int neutralized = 0;
        try {
            // Private field reached by reflection; if it cannot be found the outer catch returns 0
            // and nothing changes.
            java.lang.reflect.Field farmingField = BlockType.class.getDeclaredField("farming");
            farmingField.setAccessible(true);
            // Only the built-in species list is cleared, so a species added only through
            // config.json keeps its farming settings.
            for (String[] species : SPECIES_DEFAULTS) {
                try {
                    BlockType block = BlockType.getAssetMap().getAsset(ITEM_PREFIX + species[0]);
                    if (block == null || block.getFarming() == null) continue; // gone = already neutral
                    farmingField.set(block, null);
                    neutralized++;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return neutralized;
    }

    /**
     * Turns a lookup that throws into Integer.MIN_VALUE, the sentinel every caller tests for;
     * blockAt uses the same value for unloaded cells.
     */
    private int safeIndex(String blockName) {
        try {
            return BlockType.getAssetMap().getIndex(blockName);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 0 is added unconditionally, so the set is never empty even when neither name resolves.
     */
    private void resolveEmptyBlockIds() {
        emptyBlockIds.add(0);
        for (String name : new String[]{"Air", "Empty"}) {
            int id = safeIndex(name);
            if (id != Integer.MIN_VALUE) emptyBlockIds.add(id);
        }
    }

    /**
     * Runs on the world thread and returns early while this world's previous pass is still
     * running, so a tick arriving mid-pass is dropped rather than queued.
     */
    private void startPass(World world) {
        if (shuttingDown || speciesById.isEmpty()) return;
        PassState state = passes.get(world);
        if (state != null && state.running) return; // previous pass still in flight
        // Chunks loaded after this snapshot wait for the next pass; a chunk whose reference is
        // null at scan time is skipped in scanChunk.
        LongSet indexes = world.getChunkStore().getChunkIndexes();
        if (indexes.isEmpty()) return;
        if (state == null) {
            state = new PassState();
            // The map is shared by every world thread and by shutdown's clear, while each world
            // only touches its own entry.
            passes.put(world, state);
        }
        state.chunks = indexes.toLongArray();
        state.cursor = 0;
        state.spreadCount = 0;
        state.running = true;
        // The first slice runs inline on this thread; runSlice re-schedules the later ones itself.
        runSlice(world, state);
    }

    /** Processes one budgeted slice inline, then re-schedules until the chunk set is done. */
    private void runSlice(World world, PassState state) {
        // After shutdown a queued slice ends the pass without scanning.
        if (shuttingDown) { state.running = false; state.chunks = null; return; }
        try {
            ChunkStore store = world.getChunkStore();
            // spreadCount carries over between slices, so maxSpreads caps the pass as a whole.
            int maxSpreads = config.maxSpreadsPerCycle;
            double chance = config.spreadChancePercent;
            int blocks = 0;
            int chunksDone = 0;
            // Four stops: chunks exhausted, spread cap, block budget, chunk budget. Only chunks
            // holding a mushroom add to blocks, so 5000 chunks without mushrooms run as slices of
            // 2048, 2048 and 904 chunks.
            while (state.cursor < state.chunks.length
                    && state.spreadCount < maxSpreads
                    && blocks < SLICE_BLOCK_BUDGET
                    && chunksDone < SLICE_CHUNK_BUDGET) {
                // Budgets are only checked between chunks, so one chunk can push blocks past
                // SLICE_BLOCK_BUDGET.
                blocks += scanChunk(world, store, state.chunks[state.cursor++], state, maxSpreads, chance);
                chunksDone++;
            }
            // Work is left over only when neither of these stops was hit; execution then falls
            // through to scheduling the next slice.
            if (state.cursor >= state.chunks.length || state.spreadCount >= maxSpreads) {
                state.running = false;
                state.chunks = null;
                return;
            }
        } catch (Exception e) {
            state.running = false; // never wedge the per-world pass on an error
            state.chunks = null;
            return;
        }
        try {
            // The delay runs on the shared executor and execute then hops back onto the world
            // thread, leaving the world thread free between slices.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                world.execute(() -> {
                    // The same state object as the caller's; clearing running here lets the next
                    // timer tick start a fresh pass.
                    try { runSlice(world, state); } catch (Exception e) { state.running = false; state.chunks = null; }
                }), SLICE_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            state.running = false;
            state.chunks = null;
        }
    }

    /** Scans one chunk for mushrooms and rolls their spread; returns the block count iterated. */
    private int scanChunk(World world, ChunkStore store, long chunkIndex, PassState state,
                          int maxSpreads, double chance) {
        // A null reference means the chunk is no longer loaded; it counts as zero blocks scanned.
        Ref<ChunkStore> ref = store.getChunkReference(chunkIndex);
        if (ref == null) return 0;
        boolean hasMushroom = false;
        // Whole-chunk presence test per mushroom id, so chunks without mushrooms leave here before
        // any section is read.
        for (IntIterator it = mushroomIds.iterator(); it.hasNext(); ) {
            if (ChunkBlocks.chunkContains(world, ref, it.next())) { hasMushroom = true; break; }
        }
        if (!hasMushroom) return 0;
        int chunkX = ChunkUtil.xOfChunkIndex(chunkIndex);
        int chunkZ = ChunkUtil.zOfChunkIndex(chunkIndex);
        int baseX = ChunkUtil.minBlock(chunkX);
        int baseZ = ChunkUtil.minBlock(chunkZ);
        int scanned = 0;
        // 10 sections of 32 blocks height, 32768 blocks each
        for (int y = 0; y < ChunkBlocks.SECTIONS && state.spreadCount < maxSpreads; y++) {
            BlockSection section = ChunkBlocks.sectionAtIndex(world, ref, y);
            // Sections that are all air or hold no mushroom id are skipped without visiting their
            // 32768 cells.
            if (section == null || section.isSolidAir()) continue;
            boolean sectionHasMushroom = false;
            for (IntIterator it = mushroomIds.iterator(); it.hasNext(); ) {
                if (section.contains(it.next())) { sectionHasMushroom = true; break; }
            }
            if (!sectionHasMushroom) continue;
            // Each section covers 32 Y levels, so section 3 starts at y 96.
            int yBase = y * 32;
            for (int index = 0; index < 32768 && state.spreadCount < maxSpreads; index++) {
                // Counted per cell visited, mushroom or not, which is what the slice block budget
                // measures.
                scanned++;
                int blockId = section.get(index);
                if (!mushroomIds.contains(blockId)) continue;
                Species species = speciesById.get(blockId);
                if (species == null) continue;
                // With chance 70 a roll of 70.0 or more in [0, 100) skips, so about 30 percent of
                // mushrooms pass over this turn.
                if (random.nextDouble() * 100.0 >= chance) continue;
                int x = baseX + ChunkUtil.xFromIndex(index);
                int z = baseZ + ChunkUtil.zFromIndex(index);
                int blockY = yBase + ChunkUtil.yFromIndex(index);
                if (blockY < 1) continue;
                // The density box is only scanned for mushrooms that already passed the chance
                // roll.
                if (countSameType(store, blockId, x, blockY, z) >= config.densityLimit) continue;
                // Random walk toward a valid target; unreachable rolls spread nothing.
                int tx = x;
                int ty = blockY;
                int tz = z;
                // X and Z steps are uniform over -1, 0 and +1; the Y step, a difference of two
                // coin flips, is 0 half the time and -1 or +1 a quarter each.
                int nx = tx + random.nextInt(3) - 1;
                int ny = ty + random.nextInt(2) - random.nextInt(2);
                int nz = tz + random.nextInt(3) - 1;
                // Each valid proposal moves the walk there and an invalid one leaves it in place.
                // The cell tested after the loop is a fifth proposal from the last accepted cell,
                // so the result can lie up to five cells away, e.g. from x 10 to x 15.
                for (int step = 0; step < 4; step++) {
                    if (isSpreadTarget(store, species, nx, ny, nz)) {
                        tx = nx;
                        ty = ny;
                        tz = nz;
                    }
                    nx = tx + random.nextInt(3) - 1;
                    ny = ty + random.nextInt(2) - random.nextInt(2);
                    nz = tz + random.nextInt(3) - 1;
                }
                // placeBlock refuses unloaded chunks, so a roll reaching into one places nothing
                // and does not count.
                if (isSpreadTarget(store, species, nx, ny, nz)
                        && placeBlock(world, nx, ny, nz, species.blockName)) {
                    // Only successful placements count toward maxSpreads; failed rolls cost
                    // nothing against the cap.
                    state.spreadCount++;
                }
            }
        }
        // Returns the cells visited, not the mushrooms found, for the caller's block budget.
        return scanned;
    }

    /**
     * A target is an empty cell directly above one of the species' ground ids; y 0 is rejected
     * because it has no cell below, and unloaded cells fail both tests through the sentinel.
     */
    private boolean isSpreadTarget(ChunkStore store, Species species, int x, int y, int z) {
        if (y < 1) return false;
        return isEmpty(store, x, y, z) && species.groundIds.contains(blockAt(store, x, y - 1, z));
    }

    /**
     * Scans (2vr+1)(2hr+1)^2 cells around the mushroom, the centre included, and stops once the
     * count reaches the limit, so the result never exceeds limit; the defaults give 3 x 9 x 9 =
     * 243 cells.
     */
    private int countSameType(ChunkStore store, int blockId, int cx, int cy, int cz) {
        int hr = config.densityRadiusHorizontal;
        int vr = config.densityRadiusVertical;
        int limit = config.densityLimit;
        int count = 0;
        for (int dy = -vr; dy <= vr; dy++)
            for (int dx = -hr; dx <= hr; dx++)
                for (int dz = -hr; dz <= hr; dz++) {
                    // Unloaded cells read as the sentinel and never match, so a box crossing into
                    // an unloaded chunk counts fewer neighbours.
                    if (blockAt(store, cx + dx, cy + dy, cz + dz) == blockId && ++count >= limit) return count;
                }
        return count;
    }

    /**
     * Returns the block id at world coordinates, or Integer.MIN_VALUE when the containing chunk
     * has no reference or the read throws.
     */
    private int blockAt(ChunkStore store, int x, int y, int z) {
        try {
            // The chunk index comes from X and Z only; Y is not range-checked here.
            long index = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
            if (store.getChunkReference(index) == null) return Integer.MIN_VALUE; // unloaded
            return ChunkBlocks.getBlock(store.getWorld(), x, y, z);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Unloaded cells count as not empty, so nothing is ever spread across an unloaded border.
     */
    private boolean isEmpty(ChunkStore store, int x, int y, int z) {
        int id = blockAt(store, x, y, z);
        return id != Integer.MIN_VALUE && emptyBlockIds.contains(id);
    }

    /**
     * Returns whatever ChunkBlocks.setBlock reports, or false for an unloaded chunk or any
     * exception.
     */
    private boolean placeBlock(World world, int x, int y, int z, String blockName) {
        try {
            long index = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
            if (ChunkBlocks.getChunkIfLoaded(world, index) == null) return false; // never loads a chunk
            return ChunkBlocks.setBlock(world, x, y, z, blockName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves a giant palette, verifying every block exists so a single missing
     * asset disables giant growth for the species rather than placing half a
     * structure.
     */
    private String[] resolveGiantPalette(String color) {
        // An empty color is the opt-out and, like a color missing from GIANT_PALETTES, yields
        // null.
        if (color == null || color.isEmpty()) return null;
        String[] palette = GIANT_PALETTES.get(color);
        if (palette == null) return null;
        // All three blocks are checked; if looking up "Rock_Crystal_Blue_Block" failed, every Blue
        // species would lose giant growth.
        for (String block : palette) {
            if (safeIndex(block) == Integer.MIN_VALUE) return null;
        }
        return palette;
    }

    // ===== Giant growth (fertilizing) ===================================

    /** Loads the recorded structures, numbered from 1 until the first missing file. */
    private void loadGiantStructures() {
        // Files are probed as giant_stage1_1.csv, giant_stage1_2.csv and so on; the first missing
        // number ends the search, so any higher-numbered file is not read.
        java.util.List<GiantStructure> found = new java.util.ArrayList<>();
        for (int i = 1; ; i++) {
            var in = getClass().getResourceAsStream("/giantshrooms/giant_stage1_" + i + ".csv");
            if (in == null) break;
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
                java.util.List<int[]> rows = new java.util.ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each data line is dx,dy,dz,layer; blank lines and lines without exactly four
                    // fields are skipped.
                    if (line.isEmpty()) continue;
                    String[] c = line.split(",");
                    if (c.length != 4) continue;
                    // Layer C is cap (palette index 0), T is trunk (1), anything else the third
                    // block (2); e.g. "0,3,-1,C" becomes {0, 3, -1, 0}.
                    int layer = "C".equals(c[3]) ? 0 : ("T".equals(c[3]) ? 1 : 2);
                    rows.add(new int[]{Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), layer});
                }
                // List.sort is stable, so rows at the same height keep their file order.
                rows.sort((a, b) -> Integer.compare(a[1], b[1])); // bottom up
                // A file with no usable rows adds no structure but does not stop the search.
                if (!rows.isEmpty()) found.add(new GiantStructure(rows.toArray(new int[0][])));
            } catch (Exception ignored) {
                // A read failure or a non-integer offset drops this file and every higher number
                // too.
                break;
            }
        }
        // Array order follows the file numbers, which is what positionHash indexes into.
        giantStructures = found.toArray(new GiantStructure[0]);
    }

    /** Cheap deterministic per-position hash (for choosing structure and rotation). */
    private static int positionHash(int x, int y, int z, int salt) {
        // The sign bit is masked off, so the result is non-negative and modulo a positive count
        // gives a valid index. The same inputs always give the same value, so fertilizing the same
        // spot picks the same structure and rotation each time.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ salt * 0x9E3779B9;
        h ^= h >>> 16;
        return h & 0x7FFFFFFF;
    }

    /** Rotates (x,z) about the Y axis by 0..3 quarter turns. */
    private static int rotateX(int x, int z, int rot) {
        // Only the low two bits count, so 5 turns equal 1. Example: rot 1 maps (2, 5) to (-5, 2),
        // rot 2 to (-2, -5), rot 3 to (5, -2).
        switch (rot & 3) {
            case 1: return -z;
            case 2: return -x;
            case 3: return z;
            default: return x;
        }
    }

    /**
     * Must be called with the same rot as rotateX; together they give the rotated (x, z) pair.
     */
    private static int rotateZ(int x, int z, int rot) {
        switch (rot & 3) {
            case 1: return x;
            case 2: return -z;
            case 3: return -x;
            default: return z;
        }
    }

    /** True when a cell at or above the target level is free to build into. */
    private boolean isReplaceableAbove(int id) {
        // Unloaded cells are never free, so growth cannot extend into an unloaded chunk.
        if (id == Integer.MIN_VALUE) return false; // unloaded
        if (emptyBlockIds.contains(id)) return true;
        try {
            // An id outside emptyBlockIds still passes when its type's material is Empty.
            BlockType type = BlockType.getAssetMap().getAsset(id);
            return type != null && type.getMaterial() == BlockMaterial.Empty;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when a cell below the target level may be replaced:
     * empty air plus soil and mushroom ground — never logs, rock or built work.
     */
    private boolean isReplaceableBelow(int id) {
        // Everything free above the target level is also free below it; other blocks are judged by
        // their type id prefix.
        if (isReplaceableAbove(id)) return true;
        try {
            BlockType type = BlockType.getAssetMap().getAsset(id);
            if (type == null) return false;
            // Example: "Soil_Dirt" passes the prefix test while "Wood_Oak_Trunk" fails it.
            String name = type.getId();
            return name != null && (name.startsWith("Soil_")
                    || name.startsWith("Plant_Moss_Block")
                    || name.startsWith("Plant_Crop_Mushroom_Block"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the fertilizer-use interaction with a {@link GiantFertilizeInteraction}
     * that carries all fields of the original, in the asset map, its by-index
     * array and every root interaction that uses it as an operation.
     */
    private boolean patchFertilizerInteraction() {
        // Returns true when the replacement is installed or was already present, false in every
        // other case; the caller ignores the result.
        try {
            IndexedLookupTableAssetMap<String, Interaction> assetMap = Interaction.getAssetMap();
            // The same private field is read from both the Interaction and the RootInteraction
            // asset maps.
            java.lang.reflect.Field mapField = DefaultAssetMap.class.getDeclaredField("assetMap");
            mapField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Interaction> backing = (Map<String, Interaction>) mapField.get(assetMap);

            // Prefer the exact key; fall back to any key ending with it.
            String key = null;
            // Without the exact key, any key ending in Fertilizer_Use is taken; when several do,
            // the map's iteration order decides which.
            if (backing.containsKey("Fertilizer_Use")) {
                key = "Fertilizer_Use";
            } else {
                for (String candidate : backing.keySet()) {
                    if (candidate != null && candidate.endsWith("Fertilizer_Use")) { key = candidate; break; }
                }
            }
            if (key == null) return false;
            Interaction existing = backing.get(key);
            // Makes a repeated call harmless.
            if (existing instanceof GiantFertilizeInteraction) return true; // already patched
            // Only FertilizeSoilInteraction instances are replaced, because their fields are what
            // gets copied below.
            if (!(existing instanceof FertilizeSoilInteraction)) return false; // unknown interaction type

            // Find every wiring the asset map hands out: the by-id array and
            // any root interaction referencing the old instance as an operation.
            java.lang.reflect.Field arrayField = IndexedLookupTableAssetMap.class.getDeclaredField("array");
            arrayField.setAccessible(true);
            java.lang.reflect.Field opsField = RootInteraction.class.getDeclaredField("operations");
            opsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, RootInteraction> roots = (Map<String, RootInteraction>) mapField.get(
                    RootInteraction.getAssetMap());

            // Copy every inherited (non-static) field into the replacement.
            GiantFertilizeInteraction replacement = new GiantFertilizeInteraction(this);
            // Walks from the concrete class up to Object, copying the instance fields declared at
            // each level; field.set throws if the replacement is not an instance of the declaring
            // class, which ends in a false return.
            for (Class<?> cls = existing.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(replacement, field.get(existing));
                }
            }

            // All reflective lookups and the field copy happen before this put, so a failure up to
            // here leaves every map untouched.
            backing.put(key, replacement);
            // The by-index array is updated too, so lookups by index also return the replacement
            // instead of the old instance.
            int index = assetMap.getIndexOrDefault(key, -1);
            if (index >= 0) {
                Object array = arrayField.get(assetMap);
                // The length guard keeps an index past the array end from throwing.
                if (array != null && index < java.lang.reflect.Array.getLength(array)) {
                    java.lang.reflect.Array.set(array, index, replacement);
                }
            }
            for (RootInteraction root : roots.values()) {
                Operation[] ops = (Operation[]) opsField.get(root);
                if (ops == null) continue;
                for (int i = 0; i < ops.length; i++) {
                    // Reference comparison, so only slots holding this exact old instance are
                    // swapped.
                    if (ops[i] == existing) ops[i] = replacement; // operation order preserved
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Entry point from the fertilize interaction: fertilizing a configured
     * mushroom block grows one of the recorded giant structures around it.
     * Returns true when the interaction was handled here.
     * Returns false when the feature or mod is disabled, the target is
     * not a mushroom, or no structures were loaded.
     */
    boolean handleGiantFertilize(World world, InteractionContext context, Vector3i target, boolean failOnly) {
        try {
            if (!resolved || shuttingDown || target == null) return false;
            if (config.giantGrowthEnabled == null || !config.giantGrowthEnabled) return false;
            if (giantStructures.length == 0) return false;
            ChunkStore store = world.getChunkStore();
            int x = target.x;
            int y = target.y;
            int z = target.z;
            // An unloaded target reads as the sentinel, which equals no species key.
            Species targetSpecies = speciesById.get(blockAt(store, x, y, z));
            if (targetSpecies == null || targetSpecies.giantPalette == null) return false; // no configured mushroom block
            // Salt 1 picks the structure and salt 2 the rotation; with 3 structures a hash of 10
            // picks index 1.
            GiantStructure structure = giantStructures[positionHash(x, y, z, 1) % giantStructures.length];
            int rot = positionHash(x, y, z, 2) & 3;

            // All-or-nothing: any blocked/unloaded cell cancels the whole growth.
            for (int[] row : structure.rows) {
                // Offsets are rotated about the target; dy is never changed by the rotation.
                int bx = x + rotateX(row[0], row[2], rot);
                int by = y + row[1];
                int bz = z + rotateZ(row[0], row[2], rot);
                if (bx == x && by == y && bz == z) continue; // the target cell itself is not checked
                int id = blockAt(store, bx, by, bz);
                // Rows at or above the target's level need free cells; rows below may also replace
                // soil, moss and mushroom blocks.
                boolean ok = row[1] >= 0 ? isReplaceableAbove(id) : isReplaceableBelow(id);
                if (!ok) {
                    failInteraction(context);
                    // In failOnly mode the failure is recorded on the interaction but no message
                    // is sent.
                    if (!failOnly) sendPlayerMessage(world, context, "Not enough room here for a giant mushroom to grow.");
                    // Returning true marks the fertilize as handled here even though nothing was
                    // placed.
                    return true;
                }
            }
            if (failOnly) return true; // verdict only, nothing is placed

            // Rows run bottom up, following the sort in loadGiantStructures, and a row landing on
            // the target cell overwrites the mushroom.
            for (int[] row : structure.rows) {
                int bx = x + rotateX(row[0], row[2], rot);
                int by = y + row[1];
                int bz = z + rotateZ(row[0], row[2], rot);
                // row[3] is 0, 1 or 2 by construction, so it always indexes the three-entry
                // palette.
                placeBlock(world, bx, by, bz, targetSpecies.giantPalette[row[3]]);
            }
            return true;
        } catch (Exception e) {
            // Any exception is reported the same way as not handled.
            return false;
        }
    }

    /**
     * Sets the interaction's state to Failed; any exception while doing so is ignored.
     */
    private void failInteraction(InteractionContext context) {
        try {
            context.getState().state = InteractionState.Failed;
        } catch (Exception ignored) {}
    }

    /**
     * Looks up the PlayerRef component of the interacting entity; when it is null no message is
     * sent.
     */
    private void sendPlayerMessage(World world, InteractionContext context, String text) {
        try {
            PlayerRef player = world.getEntityStore().getStore()
                    .getComponent(context.getEntity(), PlayerRef.getComponentType());
            if (player != null) player.sendMessage(Message.raw(text));
        } catch (Exception ignored) {}
    }

    // ===== Config =======================================================

    private void loadConfig() {
        // Reads config.json, repairs it with normalizeConfig and writes it back, so after a
        // successful write the file lists every default species. On any I/O or parse failure the
        // in-memory config is normalized but not saved.
        try {
            Path dir = getDataDirectory();
            Files.createDirectories(dir);
            Path path = dir.resolve("config.json");
            if (Files.exists(path)) {
                // new String(bytes) decodes with the platform default charset; an empty file or a
                // literal null parses to null, which keeps the defaults.
                MushroomsConfig loaded = GSON.fromJson(new String(Files.readAllBytes(path)), MushroomsConfig.class);
                if (loaded != null) config = loaded;
            }
            normalizeConfig();
            Files.writeString(path, GSON.toJson(config));
        } catch (Exception ignored) {
            normalizeConfig();
        }
    }

    private void normalizeConfig() {
        // Out-of-range values fall back to the default rather than the bound: 3 becomes 60, not 5.
        if (config.spreadIntervalSeconds == null || config.spreadIntervalSeconds < 5) config.spreadIntervalSeconds = 60;
        if (config.spreadChancePercent == null || config.spreadChancePercent <= 0) config.spreadChancePercent = 70.0;
        // The upper end is clamped instead: 150 becomes 100.
        if (config.spreadChancePercent > 100) config.spreadChancePercent = 100.0;
        if (config.maxSpreadsPerCycle == null || config.maxSpreadsPerCycle < 1) config.maxSpreadsPerCycle = 50;
        if (config.densityLimit == null || config.densityLimit < 1) config.densityLimit = 10;
        if (config.densityRadiusHorizontal == null || config.densityRadiusHorizontal < 1) config.densityRadiusHorizontal = 4;
        // Clamped the same way: 12 becomes 8.
        if (config.densityRadiusHorizontal > 8) config.densityRadiusHorizontal = 8;
        if (config.densityRadiusVertical == null || config.densityRadiusVertical < 0) config.densityRadiusVertical = 1;
        if (config.densityRadiusVertical > 4) config.densityRadiusVertical = 4;
        if (config.giantGrowthEnabled == null) config.giantGrowthEnabled = true;
        if (config.mushrooms == null) config.mushrooms = new LinkedHashMap<>();
        // Only the built-in species are checked; extra keys keep whatever fields they have.
        for (String[] def : SPECIES_DEFAULTS) {
            MushroomEntry e = config.mushrooms.get(def[0]);
            if (e == null) {
                // A missing species is added enabled with its default ground and color.
                config.mushrooms.put(def[0], new MushroomEntry(true, def[1], def[2]));
                continue;
            }
            if (e.enabled == null) e.enabled = true;
            // A partial entry keeps its own values and has only its gaps filled.
            if (e.ground == null || e.ground.isEmpty()) e.ground = def[1];
            // "" is the never-grow opt-out; null or an unknown color restores the default.
            if (e.giantColor == null || (!e.giantColor.isEmpty() && !GIANT_PALETTES.containsKey(e.giantColor))) {
                e.giantColor = def[2];
            }
        }
    }
}
