// Stand-in for a Fabric server's start, written for Cactus Limiter: loads every mod through its
// fabric.mod.json, starts a server with one world (minecraft:overworld) in the current directory and
// takes console commands from standard input until "stop" or end of input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class Main {
    private static final String USAGE = "Usage: setblock <x> <y> <z> <id>[<name>=<value>,...] | use <x> <y> <z> [sneak] | getblock <x> <y> <z> | tick [n] | stop";

    private final MinecraftServer server;
    private final ServerLevel level;
    private final PrintStream out;

    public Main(MinecraftServer server, ServerLevel level, PrintStream out) {
        this.server = server;
        this.level = level;
        this.out = out;
    }

    /**
     * Unlike Minecraft's own server Main, which starts a dedicated server from its settings and
     * saved world, this one builds one empty overworld and reads only the commands in USAGE from
     * standard input.
     */
    public static void main(String[] args) throws Exception {
        loadMods();
        ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
        Main console = new Main(new MinecraftServer(List.of(overworld)), overworld, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            console.execute(line);
        }
    }

    /** The loader's part: creates each "main" entrypoint of every fabric.mod.json on the class path and calls onInitialize. */
    public static void loadMods() throws Exception {
        Enumeration<URL> modFiles = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (modFiles.hasMoreElements()) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(modFiles.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            // Each entry is read as a plain class name. Fabric Loader also accepts entrypoint
            // objects naming a language adapter and checks dependencies, and none of that happens
            // here.
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
            }
        }
    }

    /** Runs one console line; a blank line does nothing, an unknown or malformed one prints the usage line. */
    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "setblock" -> {
                    expect(words, 5, 5);
                    BlockPos pos = pos(words);
                    out.println(level.setBlock(pos, parseState(words[4]), 3) ? "Changed the block at " + words[1] + " " + words[2] + " " + words[3] : "Nothing changed");
                }
                case "use" -> {
                    expect(words, 4, 5);
                    if (words.length == 5 && !words[4].equals("sneak")) {
                        throw new IllegalArgumentException(words[4]);
                    }
                    BlockPos pos = pos(words);
                    level.getBlockState(pos).useWithoutItem(level, new Player(words.length == 5, out), new BlockHitResult(pos));
                }
                case "getblock" -> {
                    expect(words, 4, 4);
                    out.println(level.getBlockState(pos(words)));
                }
                case "tick" -> {
                    expect(words, 1, 2);
                    int ticks = words.length == 2 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < ticks; i++) {
                        server.tickServer();
                    }
                }
                default -> throw new IllegalArgumentException(words[0]);
            }
        } catch (IllegalArgumentException malformed) {
            out.println(USAGE);
        }
    }

    private static void expect(String[] words, int min, int max) {
        if (words.length < min || words.length > max) {
            throw new IllegalArgumentException(String.join(" ", words));
        }
    }

    private static BlockPos pos(String[] words) {
        // Coordinates must be plain integers. The vanilla setblock command also takes relative ~
        // and ^ forms, which here end in the usage line.
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /** A state as in minecraft:cactus[age=7]; the namespace defaults to minecraft. */
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        int colon = name.indexOf(':');
        Identifier id = colon < 0 ? Identifier.fromNamespaceAndPath("minecraft", name) : Identifier.fromNamespaceAndPath(name.substring(0, colon), name.substring(colon + 1));
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (block == null || (bracket >= 0 && !text.endsWith("]"))) {
            throw new IllegalArgumentException(text);
        }
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String assignment : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = assignment.split("=");
                if (parts.length != 2) {
                    throw new IllegalArgumentException(assignment);
                }
                IntegerProperty property = state.getProperties().stream().filter(p -> p.getName().equals(parts[0])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(assignment));
                state = state.setValue(property, Integer.parseInt(parts[1]));
            }
        }
        return state;
    }
}
