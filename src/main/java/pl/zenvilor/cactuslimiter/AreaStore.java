/*
 * Keeps one shared list of limiter areas, each keyed by dimension id and the limiter block's exact
 * coordinates, with a centre chunk, a size from a fixed list and an active flag. Every other
 * public method calls load first, so the text file is read lazily and only once. The methods that
 * return areas hand out copies rather than the stored objects. toggle, cycleSize and remove change
 * the list and then rewrite the whole file. isBlocked answers whether a position's chunk lies
 * inside any active area of the same dimension.
 */
package pl.zenvilor.cactuslimiter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class AreaStore {
    /**
     * Allowed side lengths in chunks; cycleSize walks them in this order, and sanitizeSize turns
     * any other value read from the file into 3.
     */
    private static final int[] SIZES = {3, 5, 10, 15, 20};
    /**
     * Holds areas from all dimensions; it is only touched by synchronized methods or by private
     * helpers called from them, so access runs under the class lock.
     */
    private static final List<Area> AREAS = new ArrayList<Area>();
    /**
     * Set on the first load call and never reset, so later calls return at once even if the first
     * read failed.
     */
    private static boolean loaded = false;

    /**
     * When no area exists at the block, getOrCreate adds an inactive size-3 one, so the first
     * plain click on a new block turns blocking on.
     */
    public static synchronized Area toggle(Level level, BlockPos pos) {
        load();
        Area area = getOrCreate(level, pos);
        area.active = !area.active;
        updateCenter(area, pos);
        save();
        return area.copy();
    }

    /**
     * Example: size 3 is at index 0, so it becomes 5; size 20 is at index 4, and (4 + 1) % 5 = 0
     * wraps it to 3; a size not in the list leaves index 0 and yields 5.
     */
    public static synchronized Area cycleSize(Level level, BlockPos pos) {
        load();
        Area area = getOrCreate(level, pos);
        int index = 0;
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] == area.size) {
                index = i;
                break;
            }
        }
        area.size = SIZES[(index + 1) % SIZES.length];
        updateCenter(area, pos);
        save();
        return area.copy();
    }

    /**
     * Deletes every area with this dimension and these exact coordinates, and writes the file only
     * when at least one was removed.
     */
    public static synchronized void remove(Level level, BlockPos pos) {
        load();
        String dim = dimensionId(level);
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean changed = false;
        Iterator<Area> it = AREAS.iterator();
        while (it.hasNext()) {
            Area area = it.next();
            if (area.dimension.equals(dim) && area.blockX == x && area.blockY == y && area.blockZ == z) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    public static synchronized boolean isBlocked(Level level, BlockPos pos) {
        load();
        String dim = dimensionId(level);
        // The shift by 4 floors toward negative infinity, so block x = 15 is chunk 0 and block x =
        // -1 is chunk -1.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        for (Area area : AREAS) {
            if (!area.active || !area.dimension.equals(dim)) {
                continue;
            }
            // Square of size x size chunks around the center; even sizes extend one chunk further on the positive side
            int radius = (area.size - 1) / 2;
            // Size 3 gives radius 1 and extra 1, so centre -1 to +1; size 10 gives radius 4 and
            // extra 5, so centre -4 to +5, ten chunks in all.
            int extra = area.size / 2;
            if (chunkX >= area.centerChunkX - radius && chunkX <= area.centerChunkX + extra
                    && chunkZ >= area.centerChunkZ - radius && chunkZ <= area.centerChunkZ + extra) {
                // The first matching active area decides, so overlapping areas need no special
                // handling.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no area sits exactly at pos; on a match it refreshes the stored centre
     * from pos before copying.
     */
    public static synchronized Area areaForBlock(Level level, BlockPos pos) {
        load();
        String dim = dimensionId(level);
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        for (Area area : AREAS) {
            if (area.dimension.equals(dim) && area.blockX == x && area.blockY == y && area.blockZ == z) {
                updateCenter(area, pos);
                return area.copy();
            }
        }
        return null;
    }

    public static synchronized List<Area> allAreas(Level level) {
        load();
        String dim = dimensionId(level);
        List<Area> result = new ArrayList<Area>();
        for (Area area : AREAS) {
            if (area.dimension.equals(dim)) {
                result.add(area.copy());
            }
        }
        return result;
    }

    /**
     * Unlike allAreas, this skips inactive areas; both return only the given level's dimension.
     */
    public static synchronized List<Area> activeAreas(Level level) {
        load();
        String dim = dimensionId(level);
        List<Area> result = new ArrayList<Area>();
        for (Area area : AREAS) {
            if (area.active && area.dimension.equals(dim)) {
                result.add(area.copy());
            }
        }
        return result;
    }

    /**
     * Returns the stored object itself, not a copy, so toggle and cycleSize change the list entry
     * in place before saving.
     */
    private static Area getOrCreate(Level level, BlockPos pos) {
        String dim = dimensionId(level);
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        for (Area area : AREAS) {
            if (area.dimension.equals(dim) && area.blockX == x && area.blockY == y && area.blockZ == z) {
                updateCenter(area, pos);
                return area;
            }
        }
        Area area = new Area(dim, x, y, z, x >> 4, z >> 4, 3, false);
        AREAS.add(area);
        return area;
    }

    /**
     * Every caller passes the same pos that identifies the area, so the centre always becomes the
     * limiter block's own chunk, and a centre read from the file is overwritten on the next
     * access.
     */
    private static void updateCenter(Area area, BlockPos pos) {
        area.centerChunkX = pos.getX() >> 4;
        area.centerChunkZ = pos.getZ() >> 4;
    }

    private static String dimensionId(Level level) {
        try {
            // Called directly, not looked up by name at runtime, so areas are keyed by the
            // dimension's location text.
            ResourceKey<Level> dimension = level.dimension();
            if (dimension == null) {
                // A null key or any throwable maps to the overworld id, so such areas share that
                // dimension's entries.
                return "minecraft:overworld";
            }
            Identifier resource = dimension.location();
            if (resource != null) {
                return resource.toString();
            }
            return dimension.toString();
        } catch (Throwable ignored) {
            return "minecraft:overworld";
        }
    }

    /**
     * The list is cleared before reading, and a missing file leaves it empty; an exception partway
     * keeps the lines already parsed, and the next save writes back only those.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        AREAS.clear();
        Path path = savePath();
        if (!Files.exists(path)) {
            return;
        }
        try {
            // Bytes that are not valid UTF-8 (a hand edit in another encoding) are replaced, not
            // thrown on, so the other lines are still read and not lost at the next save.
            List<String> lines = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).lines().toList();
            for (String line : lines) {
                Area area = parse(line);
                if (area != null) {
                    AREAS.add(area);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects dimension|blockX|blockY|blockZ|centerChunkX|centerChunkZ|size|active; blank lines,
     * lines starting with #, lines with fewer than 8 fields and lines with non-numeric numbers
     * give null, and fields past the eighth are ignored.
     */
    private static Area parse(String line) {
        if (line == null) {
            return null;
        }
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return null;
        }
        // The backslashes make the pipe literal; an unescaped | would be regex alternation and
        // match the empty string.
        String[] parts = trimmed.split("\\|");
        if (parts.length < 8) {
            return null;
        }
        try {
            return new Area(
                    parts[0],
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]),
                    Integer.parseInt(parts[5]),
                    sanitizeSize(Integer.parseInt(parts[6])),
                    Boolean.parseBoolean(parts[7])
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int sanitizeSize(int size) {
        for (int allowed : SIZES) {
            if (allowed == size) {
                return size;
            }
        }
        return 3;
    }

    /**
     * Rewrites the whole file from memory in list order; an IOException is only printed, so the
     * in-memory change stays and the next save tries again.
     */
    private static synchronized void save() {
        Path path = savePath();
        try {
            Files.createDirectories(path.getParent());
            List<String> lines = new ArrayList<String>();
            // The header starts with #, so parse skips it on reload.
            lines.add("# Cactus Limiter areas: dimension|blockX|blockY|blockZ|centerChunkX|centerChunkZ|size|active");
            for (Area area : AREAS) {
                lines.add(area.dimension + "|" + area.blockX + "|" + area.blockY + "|" + area.blockZ + "|"
                        + area.centerChunkX + "|" + area.centerChunkZ + "|" + area.size + "|" + area.active);
            }
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Path savePath() {
        // Resolved against the process working directory, not a path handed in by the game.
        String gameDir = System.getProperty("user.dir");
        return Path.of(gameDir, "config", "cactus_limiter_areas.txt");
    }

    /**
     * The dimension and block coordinates identify an area and are final, while centre, size and
     * active are changed only on the stored instances.
     */
    public static final class Area {
        public final String dimension;
        public final int blockX;
        public final int blockY;
        public final int blockZ;
        public int centerChunkX;
        public int centerChunkZ;
        public int size;
        public boolean active;

        public Area(String dimension, int blockX, int blockY, int blockZ, int centerChunkX, int centerChunkZ, int size, boolean active) {
            this.dimension = dimension;
            this.blockX = blockX;
            this.blockY = blockY;
            this.blockZ = blockZ;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.size = size;
            this.active = active;
        }

        public Area copy() {
            return new Area(dimension, blockX, blockY, blockZ, centerChunkX, centerChunkZ, size, active);
        }
    }
}
