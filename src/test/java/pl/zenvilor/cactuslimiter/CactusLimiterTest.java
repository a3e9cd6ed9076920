/*
 * Tests the cactus growth limiter mod end to end. The mod is loaded once for the class. Each test
 * then drives a server in one of two ways: console lines through Host (setblock, use, getblock,
 * tick), or direct ServerLevel ticks, block clicks and AreaStore calls. Results are read back as
 * block states, as the exact chat lines a click prints, and as the lines saved to the areas file.
 * AreaStore keeps areas between tests, so forgetAreas runs after each one. A ServerLevel that
 * belongs to no server lets a test watch the limiter's own block tick apart from the tick events.
 */
package pl.zenvilor.cactuslimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

class CactusLimiterTest {
    /**
     * Places the limiter at LIMITER_POS, so the two must stay in step.
     */
    private static final String PLACE_LIMITER = "setblock 0 64 0 cactus_limiter:cactus_growth_limiter";
    private static final BlockPos LIMITER_POS = new BlockPos(0, 64, 0);
    /**
     * (5, 70, 5) is in chunk (0, 0), the limiter's own chunk, so any active square around the
     * limiter covers it.
     */
    private static final BlockPos CACTUS_POS = new BlockPos(5, 70, 5);
    private static final Block CACTUS = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft", "cactus"));

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh Host and
     * overworld, while the loaded mod and AreaStore's statics carry over.
     */
    private final Host host = new Host();

    @BeforeAll
    static void loadMod() throws Exception {
        // Host.AREAS sits in the shared run directory. A file left there by an earlier run or by
        // RestartTest would otherwise load as saved areas and upset the counts asserted below.
        Files.deleteIfExists(Host.AREAS);
        Host.loadMod();
    }

    @AfterEach
    void forgetAreas() {
        // AreaStore keeps its areas in statics: each test starts with none.
        for (AreaStore.Area area : AreaStore.allAreas(host.level)) {
            // Each area is removed by the limiter block position it stores.
            AreaStore.remove(host.level, new BlockPos(area.blockX, area.blockY, area.blockZ));
        }
    }

    private static BlockState cactus(int age) {
        return CACTUS.defaultBlockState().setValue(CactusBlock.AGE, age);
    }

    private static BlockState limiter() {
        return ModBlocks.CACTUS_GROWTH_LIMITER.defaultBlockState();
    }

    private static InteractionResult click(Level level, BlockPos pos, ByteArrayOutputStream screen) {
        // The false argument is the sneak flag, as Main passes it for "use ... sneak". The
        // player's chat goes to screen, so a test can check what a click printed.
        return level.getBlockState(pos).useWithoutItem(level, new Player(false, new PrintStream(screen, true)), new BlockHitResult(pos));
    }

    private static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Only this level's scheduled block ticks advance here; unlike Host.run("tick"), no
            // server tick events fire.
            level.tick();
        }
    }

    private static List<String> savedLines() throws Exception {
        return Files.readAllLines(Host.AREAS);
    }

    @Test
    void loadRegistersBlockAndItemAndHooksTheWatchdog() {
        Identifier id = Identifier.fromNamespaceAndPath("cactus_limiter", "cactus_growth_limiter");
        assertSame(ModBlocks.CACTUS_GROWTH_LIMITER, BuiltInRegistries.BLOCK.getValue(id));
        assertInstanceOf(CactusLimiterBlock.class, ModBlocks.CACTUS_GROWTH_LIMITER);
        assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.getValue(id));
        // Host.loadMod captured System.out while the mod loaded, so these check text that the
        // initializer wrote to standard output.
        assertTrue(Host.loadOutput.contains("[Cactus Limiter] Cactus AGE watchdog registered."), Host.loadOutput);
        assertTrue(Host.loadOutput.contains("[Cactus Limiter] Loaded."), Host.loadOutput);
    }

    @Test
    void placedLimiterRunsItsBlockTickTwentyTicksLater() {
        ServerLevel level = new ServerLevel(Level.OVERWORLD); // in no server: only its block ticks run
        level.setBlock(LIMITER_POS, limiter(), 3);
        AreaStore.toggle(level, LIMITER_POS); // on, with no click and so no scan at once
        level.setBlock(CACTUS_POS, cactus(7), 3);

        // The block tick comes 20 game ticks after placement. After 19 ticks the game time is 19,
        // so the age-7 cactus is untouched; the 20th tick runs the tick and resets age to 0.
        tick(level, 19);
        assertEquals(cactus(7), level.getBlockState(CACTUS_POS));
        tick(level, 1);
        assertEquals(cactus(0), level.getBlockState(CACTUS_POS));
    }

    @Test
    void clickTogglesBlockingSavesAndScansAtOnce() throws Exception {
        host.run(PLACE_LIMITER);
        host.run("setblock 5 70 5 minecraft:cactus[age=7]");

        // The chat line is compared character for character, § colour codes included, so any
        // change to the message's wording or colours must be made here too.
        assertEquals("§a[Cactus Limiter] Growth blocking: §2ENABLED§a, range: §e3x3§a chunks.", host.run("use 0 64 0"));
        // The cactus was set before the click, so age 0 here shows the click scanned at once, long
        // before the 20-tick block tick.
        assertEquals("minecraft:cactus[age=0]", host.run("getblock 5 70 5"));
        // The saved fields are dimension|block x|y|z|chunk x|chunk z|size|active. The limiter at
        // (0, 64, 0) is in chunk (0, 0), and RestartTest's 200 gives chunk 12.
        assertTrue(savedLines().contains("minecraft:overworld|0|64|0|0|0|3|true"));

        assertEquals("§a[Cactus Limiter] Growth blocking: §cDISABLED§a, range: §e3x3§a chunks.", host.run("use 0 64 0"));
        assertTrue(savedLines().contains("minecraft:overworld|0|64|0|0|0|3|false"));
    }

    @Test
    void sneakClickCyclesTheRangeSavesAndScansAtOnce() throws Exception {
        host.run(PLACE_LIMITER);
        host.run("use 0 64 0");
        host.run("setblock -32 64 -32 minecraft:cactus[age=7]"); // chunk (-2, -2): first of the 5x5 square

        // A sneak-click keeps blocking on and steps the size from 3 to 5. The 5x5 square around
        // chunk (0, 0) is chunks -2 to 2, so x = -32 (chunk -2) is just inside.
        assertEquals("§a[Cactus Limiter] Range: §e5x5§a chunks. Growth blocking: §2ENABLED", host.run("use 0 64 0 sneak"));
        assertEquals("minecraft:cactus[age=0]", host.run("getblock -32 64 -32"));
        assertTrue(savedLines().contains("minecraft:overworld|0|64|0|0|0|5|true"));

        // The cycle goes on 10, 15, 20 and wraps to 3, and each message must carry the size
        // between the colour codes.
        for (int size : new int[]{10, 15, 20, 3}) {
            assertTrue(host.run("use 0 64 0 sneak").contains("§e" + size + "x" + size + "§a"));
        }
        assertEquals(3, AreaStore.areaForBlock(host.level, LIMITER_POS).size);
    }

    @Test
    void activeAreaResetsCactiInItsSquareOnlyAtAnyHeight() {
        // The nether is handed to the server as a second level, so tick events fire for it too,
        // yet it has no limiter.
        ServerLevel nether = new ServerLevel(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_nether")));
        Host withNether = new Host(nether);
        withNether.run(PLACE_LIMITER);
        withNether.run("use 0 64 0");
        withNether.run("setblock 200 64 200 cactus_limiter:cactus_growth_limiter");
        withNether.run("use 200 64 200");
        withNether.run("use 200 64 200"); // an inactive area
        // The 3x3 square around chunk (0, 0) spans blocks -16 to 31. (17, 17) and (-16, -16) are
        // inside at the lowest and highest y used, (32, 0) is chunk (2, 0) just outside, and (201,
        // 201) lies in the inactive area.
        for (String cactus : new String[]{"17 -64 17", "-16 319 -16", "32 64 0", "201 64 201"}) {
            withNether.run("setblock " + cactus + " minecraft:cactus[age=5]");
        }
        nether.setBlock(CACTUS_POS, cactus(5), 3);

        // Two server ticks are far short of the 20-tick block tick, so every reset here comes from
        // the tick events' sweep of the nine chunks.
        withNether.run("tick 2"); // before the limiters' block ticks: the tick events alone
        assertEquals("minecraft:cactus[age=0]", withNether.run("getblock 17 -64 17"));
        assertEquals("minecraft:cactus[age=0]", withNether.run("getblock -16 319 -16"));
        assertEquals("minecraft:cactus[age=5]", withNether.run("getblock 32 64 0"));
        assertEquals("minecraft:cactus[age=5]", withNether.run("getblock 201 64 201"));
        assertEquals(cactus(5), nether.getBlockState(CACTUS_POS));
    }

    @Test
    void eachOfTheFourTickEventsScansTwoChunks() {
        host.run(PLACE_LIMITER);
        host.run("use 0 64 0");
        host.run("use 0 64 0 sneak"); // the 5x5 sweep from chunk (-2, -2) restarts; the click scans chunks 0 to 15 of it
        host.run("setblock 17 64 33 minecraft:cactus[age=9]"); // chunk (1, 2): 23rd of the sweep
        host.run("setblock 40 64 40 minecraft:cactus[age=9]"); // chunk (2, 2): 24th

        // With only the overworld, one server tick fires four events of two chunks each, which
        // scans sweep chunks 16 to 23 after the click's 0 to 15. Taken row by row from (-2, -2),
        // chunk (1, 2) is (2+2)*5 + (1+2) = 23, and (2, 2) is 24, one past the reach.
        host.run("tick");
        assertEquals("minecraft:cactus[age=0]", host.run("getblock 17 64 33"));
        assertEquals("minecraft:cactus[age=9]", host.run("getblock 40 64 40"));
    }

    @Test
    void evenSquareReachesOneChunkFurtherOnThePositiveSideForIsBlockedAndTheScan() {
        host.run("setblock -20 64 -20 cactus_limiter:cactus_growth_limiter"); // chunk (-2, -2)
        host.run("use -20 64 -20");
        host.run("use -20 64 -20 sneak");
        host.run("use -20 64 -20 sneak"); // 10x10: chunks -6 to 3
        // An even size cannot centre on the limiter's chunk: 10 chunks around -2 run from -2-4 =
        // -6 to -2+5 = 3. Chunk -6 begins at block -96 and chunk 3 ends at 63, while 64 (chunk 4)
        // and -97 (chunk -7) fall just outside.
        String[] inside = {"63 64 63", "-96 64 -96"};
        String[] outside = {"64 64 0", "0 64 -97"};
        for (String pos : inside) {
            host.run("setblock " + pos + " minecraft:cactus[age=5]");
        }
        for (String pos : outside) {
            host.run("setblock " + pos + " minecraft:cactus[age=5]");
        }

        // Fifteen ticks of eight chunks each cover all 100 chunks, and the 20-tick block tick has
        // not come yet.
        host.run("tick 15");
        for (String pos : inside) {
            assertEquals("minecraft:cactus[age=0]", host.run("getblock " + pos));
            // isBlocked is asked about the same edge positions, so the area check and the scan
            // must agree on the square.
            assertTrue(AreaStore.isBlocked(host.level, blockPos(pos)));
        }
        for (String pos : outside) {
            assertEquals("minecraft:cactus[age=5]", host.run("getblock " + pos));
            assertFalse(AreaStore.isBlocked(host.level, blockPos(pos)));
        }
    }

    private static BlockPos blockPos(String text) {
        String[] xyz = text.split(" ");
        return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    @Test
    void inactiveAreaEndsTheBlockTickLoopButAClickStillSchedulesTheNextTick() {
        ServerLevel level = new ServerLevel(Level.OVERWORLD); // in no server: only its block ticks run
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        level.setBlock(LIMITER_POS, limiter(), 3);
        // The cactus is placed only after this click's scan, so the reset at tick 20 must come
        // from the block tick. ServerLevel.scheduleTick keeps a tick that is already waiting, so
        // placement and click give just one tick.
        click(level, LIMITER_POS, screen);
        level.setBlock(CACTUS_POS, cactus(7), 3);
        tick(level, 20);
        assertEquals(cactus(0), level.getBlockState(CACTUS_POS));

        AreaStore.toggle(level, LIMITER_POS); // off, with no click
        level.setBlock(CACTUS_POS, cactus(7), 3);
        tick(level, 20); // the loop's next tick finds the area off and ends the loop
        AreaStore.toggle(level, LIMITER_POS); // on again, with no click
        // No tick is scheduled any more, so 40 ticks pass without a scan even though the area is
        // on again.
        tick(level, 40);
        assertEquals(cactus(7), level.getBlockState(CACTUS_POS));

        click(level, LIMITER_POS, screen); // off: nothing to scan, yet the next tick is scheduled
        // Turning the area back on without a click lets the tick the click scheduled find it
        // active and reset the cactus at tick 20.
        AreaStore.toggle(level, LIMITER_POS);
        tick(level, 20);
        assertEquals(cactus(0), level.getBlockState(CACTUS_POS));
    }

    @Test
    void breakingTheLimiterForgetsItsAreaButAStateChangeKeepsIt() throws Exception {
        host.run(PLACE_LIMITER);
        host.run("use 0 64 0");

        limiter().onRemove(host.level, LIMITER_POS, limiter(), false); // replaced by the same block
        // An onRemove whose new state is the limiter itself must leave the area in place.
        assertNotNull(AreaStore.areaForBlock(host.level, LIMITER_POS));

        // Replacing the limiter with air is a real break: the area goes, and no saved line keeps
        // its coordinates.
        host.run("setblock 0 64 0 minecraft:air");
        assertNull(AreaStore.areaForBlock(host.level, LIMITER_POS));
        assertFalse(savedLines().stream().anyMatch(line -> line.contains("|0|64|0|")));
    }

    @Test
    void clientClickChangesNothingAndSucceeds() {
        Level client = new Level(Level.OVERWORLD, true);
        client.setBlock(LIMITER_POS, limiter(), 3);
        ByteArrayOutputStream screen = new ByteArrayOutputStream();

        // On a client-side level the click still reports SUCCESS, but no area is made and screen
        // stays at 0 bytes.
        assertEquals(InteractionResult.SUCCESS, click(client, LIMITER_POS, screen));
        assertNull(AreaStore.areaForBlock(client, LIMITER_POS));
        assertEquals(0, screen.size());
    }

    @Test
    void publicCallsAnswerForTheLevelsAreasAndCacti() {
        host.run(PLACE_LIMITER);
        host.run("setblock 100 64 100 cactus_limiter:cactus_growth_limiter");
        host.run("use 0 64 0");
        // A plain Level in another dimension, not a ServerLevel, with no areas of its own.
        Level nether = new Level(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_nether")), false);

        assertTrue(AreaStore.isBlocked(host.level, CACTUS_POS));
        assertFalse(AreaStore.isBlocked(nether, CACTUS_POS));
        assertEquals(1, AreaStore.activeAreas(host.level).size());
        // A sneak on the inactive limiter sets its size to 5 but leaves it off, so activeAreas
        // stays at one while allAreas counts two.
        host.run("use 100 64 100 sneak");
        assertEquals(2, AreaStore.allAreas(host.level).size());
        assertEquals(1, AreaStore.activeAreas(host.level).size());
        assertEquals(5, AreaStore.areaForBlock(host.level, new BlockPos(100, 64, 100)).size);
        assertTrue(AreaStore.allAreas(nether).isEmpty());

        assertTrue(CactusUtil.isCactusState(cactus(3)));
        assertFalse(CactusUtil.isCactusState(limiter()));
        assertTrue(CactusUtil.isCactusBlock(CACTUS));
        assertFalse(CactusUtil.isCactusBlock(ModBlocks.CACTUS_GROWTH_LIMITER));
        // The cactus flower is a block of its own, so neither check may count it as a cactus.
        Block flower = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft", "cactus_flower"));
        assertFalse(CactusUtil.isCactusBlock(flower));
        assertFalse(CactusUtil.isCactusState(flower.defaultBlockState()));
    }
}
