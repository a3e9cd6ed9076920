package pl.zenvilor.cactuslimiter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The stand-in server as its start command joins it to the mod: the mod loaded through its
 * fabric.mod.json, and a console on an overworld. Surefire runs each test class in a JVM of its own,
 * in target/test-run.
 */
final class Host {
    static final Path AREAS = Path.of("config", "cactus_limiter_areas.txt");
    /** What the mod printed while it loaded. */
    static String loadOutput;

    final ServerLevel level = new ServerLevel(Level.OVERWORLD);
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Main console;

    /** A server with the overworld and the other levels given; the console works on the overworld. */
    Host(ServerLevel... otherLevels) {
        List<ServerLevel> levels = new ArrayList<>(List.of(level));
        levels.addAll(List.of(otherLevels));
        console = new Main(new MinecraftServer(levels), level, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    static void loadMod() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.loadMods();
        } finally {
            System.setOut(stdout);
        }
        loadOutput = printed.toString(StandardCharsets.UTF_8);
    }

    /** Types the line at the console and returns what it printed. */
    String run(String line) {
        out.reset();
        console.execute(line);
        return out.toString(StandardCharsets.UTF_8).trim();
    }
}
