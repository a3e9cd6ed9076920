/*
 * Keeps cacti inside active limiter areas from aging. It visits each area's chunks one at a time
 * and sets any cactus whose age is above zero back to zero. Two drivers call scanNextChunk: tick
 * listeners attached to the server's tick events through reflection and dynamic proxies, and the
 * limiter block's own scheduled tick, which reschedules itself. Both drivers share one cursor per
 * area in STATES, so they advance the same sweep. Game calls go through reflection with alternate
 * names, and errors are swallowed or printed at most once per five seconds through lastDebugPrint.
 */
package pl.zenvilor.cactuslimiter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class GrowthWatchdog {
    private static final int CHUNKS_PER_WORLD_TICK_PER_AREA = 2; // chunks scanned per active area on each world tick
    private static final int CHUNKS_PER_BLOCK_TICK = 16; // chunks scanned each time a limiter block tick runs
    private static final int BLOCK_TICK_DELAY = 20; // 1 second

    /**
     * Sweep cursors keyed by dimension plus limiter block position; an entry is created on an
     * area's first scan and nothing in this class removes it.
     */
    private static final Map<String, ScanState> STATES = new HashMap<String, ScanState>();

    /**
     * Set on the first register call, so later calls return without attaching a second set of
     * listeners.
     */
    private static boolean registered;
    /**
     * Cached once found and then reused for every cactus state, including when it came from the
     * integer-property fallback in findAgeProperty.
     */
    private static Object cactusAgeProperty;
    /**
     * Shared by all three error handlers, so an error printed by one also silences the others for
     * five seconds.
     */
    private static long lastDebugPrint;

    private GrowthWatchdog() {
    }

    /**
     * Each event that registers adds its own listener, so when a world event and a server event
     * both succeed, each world is scanned by every one of those listeners per tick.
     */
    public static void register() {
        if (registered) return;
        registered = true;

        boolean ok = false;
        // The non-short-circuit |= makes all four attempts run even after an earlier one succeeds.
        ok |= registerWorldTickEvent("END_WORLD_TICK", "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndWorldTick");
        ok |= registerWorldTickEvent("START_WORLD_TICK", "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$StartWorldTick");
        ok |= registerServerTickEvent("END_SERVER_TICK", "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick");
        ok |= registerServerTickEvent("START_SERVER_TICK", "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$StartTick");

        if (ok) {
            System.out.println("[Cactus Limiter] Cactus AGE watchdog registered. It scans active chunk areas and resets only cactus age.");
        } else {
            System.out.println("[Cactus Limiter] Could not register Fabric tick events. Scheduled block tick fallback will still work after clicking the limiter.");
        }
    }

    /**
     * Scans sixteen chunks of the limiter's area when it is active, then schedules the next
     * limiter tick regardless, so the tick chain starts even for an area that is not active yet;
     * any failure is printed and dropped.
     */
    public static void kick(Level level, BlockPos pos) {
        try {
            if (level == null || level.isClientSide()) return;
            AreaStore.Area area = AreaStore.areaForBlock(level, pos);
            if (area != null && area.active) {
                for (int i = 0; i < CHUNKS_PER_BLOCK_TICK; i++) {
                    scanNextChunk(level, area);
                }
            }
            scheduleLimiterTick(level, pos);
        } catch (Throwable t) {
            System.out.println("[Cactus Limiter] Kick failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Body of the limiter's scheduled tick: unlike kick, it returns before rescheduling when the
     * area is missing or inactive, so the chain of ticks stops there.
     */
    public static void tickFromLimiterBlock(Level level, BlockPos pos) {
        try {
            if (level == null || level.isClientSide()) return;
            AreaStore.Area area = AreaStore.areaForBlock(level, pos);
            if (area == null || !area.active) return;

            for (int i = 0; i < CHUNKS_PER_BLOCK_TICK; i++) {
                scanNextChunk(level, area);
            }
            scheduleLimiterTick(level, pos);
        } catch (Throwable t) {
            System.out.println("[Cactus Limiter] Block tick scan failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Queues a limiter tick BLOCK_TICK_DELAY ticks ahead. It first looks for a scheduleTick whose
     * parameter types accept (BlockPos, Block, int); if none exists or that call throws, it tries
     * every public three-argument scheduleTick in turn. All failures are silent.
     */
    public static void scheduleLimiterTick(Level level, BlockPos pos) {
        try {
            if (level == null || level.isClientSide()) return;
            Block block = ModBlocks.CACTUS_GROWTH_LIMITER;
            Class<?> blockClass = Class.forName("net.minecraft.world.level.block.Block");
            try {
                Method method = findCompatibleMethod(level.getClass(), "scheduleTick", 3, BlockPos.class, blockClass, int.class);
                if (method != null) {
                    method.invoke(level, pos, block, BLOCK_TICK_DELAY);
                    return;
                }
            } catch (Throwable ignored) {
            }
            // This fallback ignores parameter types; overloads that reject these arguments throw
            // from invoke and are skipped.
            for (Method method : level.getClass().getMethods()) {
                if (method.getName().equals("scheduleTick") && method.getParameterCount() == 3) {
                    try {
                        method.invoke(level, pos, block, BLOCK_TICK_DELAY);
                        return;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first public method with this name and count whose first two parameters can take
     * p0 and p1, and whose third takes int, Integer or a supertype such as Number. It indexes
     * three parameters, so parameterCount must be at least 3; the only caller passes 3.
     */
    private static Method findCompatibleMethod(Class<?> target, String name, int parameterCount, Class<?> p0, Class<?> p1, Class<?> p2) {
        for (Method method : target.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != parameterCount) continue;
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (!parameterTypes[0].isAssignableFrom(p0)) continue;
            if (!parameterTypes[1].isAssignableFrom(p1)) continue;
            if (parameterTypes[2] != int.class && !parameterTypes[2].isAssignableFrom(Integer.class)) continue;
            return method;
        }
        return null;
    }

    /**
     * Builds a proxy for the given world-tick listener interface and registers it on the named
     * ServerTickEvents field. Any call on the proxy goes to tickWorld with its first argument,
     * which for these events is the world; calls without arguments do nothing. Returns false,
     * after printing why, when the class or field is missing.
     */
    private static boolean registerWorldTickEvent(final String eventFieldName, String listenerClassName) {
        try {
            Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents");
            Object event = eventsClass.getField(eventFieldName).get(null);
            Class<?> listenerClass = Class.forName(listenerClassName);

            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (args == null || args.length < 1) return null;
                    tickWorld(args[0]);
                    return null;
                }
            };

            Object listener = Proxy.newProxyInstance(
                    GrowthWatchdog.class.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    handler
            );
            return registerListener(event, listener);
        } catch (Throwable t) {
            System.out.println("[Cactus Limiter] Failed tick event " + eventFieldName + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Same as registerWorldTickEvent, except the first argument is the server and goes to
     * tickServer, which passes each of its levels to tickWorld.
     */
    private static boolean registerServerTickEvent(final String eventFieldName, String listenerClassName) {
        try {
            Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents");
            Object event = eventsClass.getField(eventFieldName).get(null);
            Class<?> listenerClass = Class.forName(listenerClassName);

            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (args == null || args.length < 1) return null;
                    tickServer(args[0]);
                    return null;
                }
            };

            Object listener = Proxy.newProxyInstance(
                    GrowthWatchdog.class.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    handler
            );
            return registerListener(event, listener);
        } catch (Throwable t) {
            System.out.println("[Cactus Limiter] Failed server tick event " + eventFieldName + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Invokes the first public one-argument register method found on the event object and returns
     * false if there is none; an exception from invoke propagates to the caller's catch.
     */
    private static boolean registerListener(Object event, Object listener) throws Exception {
        for (Method method : event.getClass().getMethods()) {
            if (method.getName().equals("register") && method.getParameterCount() == 1) {
                method.invoke(event, listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the level-accessor names in order. The first one that returns an Iterable supplies the
     * levels and ends the search; a missing method, a throw or a non-Iterable result moves on to
     * the next name.
     */
    private static void tickServer(Object serverObject) {
        try {
            String[] methodNames = new String[]{"getAllLevels", "getWorlds", "getLevels"};
            for (String methodName : methodNames) {
                try {
                    Method method = serverObject.getClass().getMethod(methodName);
                    Object result = method.invoke(serverObject);
                    if (result instanceof Iterable) {
                        for (Object levelObject : (Iterable<?>) result) {
                            tickWorld(levelObject);
                        }
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores non-Level and client-side objects, then gives each active area two chunk scans. A
     * 5-chunk-wide area has 25 chunks and is therefore swept in 13 ticks by one listener.
     */
    private static void tickWorld(Object levelObject) {
        try {
            if (!(levelObject instanceof Level)) return;
            Level level = (Level) levelObject;
            if (level.isClientSide()) return;
            List<AreaStore.Area> areas = AreaStore.activeAreas(level);
            if (areas.isEmpty()) return;

            for (AreaStore.Area area : areas) {
                for (int i = 0; i < CHUNKS_PER_WORLD_TICK_PER_AREA; i++) {
                    scanNextChunk(level, area);
                }
            }
        } catch (Throwable t) {
            long now = System.currentTimeMillis();
            if (now - lastDebugPrint > 5000L) {
                lastDebugPrint = now;
                System.out.println("[Cactus Limiter] World tick scan error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Scans the next chunk of an area's sweep, moving row by row through the square of chunks and
     * wrapping back to the first.
     */
    private static void scanNextChunk(Level level, AreaStore.Area area) {
        try {
            // For size 5, radius is 2 and the square runs from center-2 to center+2; an even size
            // such as 4 gives radius 1 and covers center-1 to center+2.
            int radius = (area.size - 1) / 2;
            int startChunkX = area.centerChunkX - radius;
            int startChunkZ = area.centerChunkZ - radius;
            int total = area.size * area.size;
            // Returns for size 0, where total is 0 and the floorMod below would throw
            // ArithmeticException.
            if (total <= 0) return;

            // The key leaves out size and center, so a limiter keeps its entry when they change;
            // the check below then restarts the sweep at index 0.
            String key = area.dimension + "|" + area.blockX + "|" + area.blockY + "|" + area.blockZ;
            ScanState state = STATES.get(key);
            if (state == null) {
                state = new ScanState();
                STATES.put(key, state);
            }
            if (state.lastSize != area.size || state.lastCenterX != area.centerChunkX || state.lastCenterZ != area.centerChunkZ) {
                state.nextIndex = 0;
                state.lastSize = area.size;
                state.lastCenterX = area.centerChunkX;
                state.lastCenterZ = area.centerChunkZ;
            }

            // The cursor advances before the loaded-chunk check, so an unloaded chunk is skipped
            // rather than retried. floorMod keeps the index in 0..total-1 even if the counter
            // overflows to a negative value. For size 3, index 7 maps to column 1, row 2.
            int index = Math.floorMod(state.nextIndex++, total);
            int chunkX = startChunkX + (index % area.size);
            int chunkZ = startChunkZ + (index / area.size);
            if (!hasChunk(level, chunkX, chunkZ)) return;

            int minY = getMinY(level);
            int maxY = getMaxY(level);
            // Converts chunk coordinates to block coordinates: chunk -3 starts at block -48.
            int startX = chunkX << 4;
            int startZ = chunkZ << 4;

            for (int x = startX; x < startX + 16; x++) {
                for (int z = startZ; z < startZ + 16; z++) {
                    // Every block in the chunk's 16x16 column is read over the full height, for
                    // example 16*16*384 = 98304 lookups in a world spanning -64..319.
                    for (int y = minY; y <= maxY; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState blockState = level.getBlockState(pos);
                        if (CactusUtil.isCactusState(blockState)) {
                            resetCactusAge(level, pos, blockState);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            long now = System.currentTimeMillis();
            if (now - lastDebugPrint > 5000L) {
                lastDebugPrint = now;
                System.out.println("[Cactus Limiter] Chunk scan error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Reads the state's age through the cached property and writes a copy with age 0 only when the
     * current age is above zero, so cacti already at 0 cause no block updates. Returns what
     * setBlock reports; any exception is logged under the shared rate limit and yields false.
     */
    private static boolean resetCactusAge(Level level, BlockPos pos, BlockState state) {
        try {
            Object property = findAgeProperty(state);
            if (property == null) return false;

            Method getValue = findMethod(state.getClass(), "getValue", 1);
            if (getValue == null) return false;
            Object currentObject = getValue.invoke(state, property);
            if (!(currentObject instanceof Number) || ((Number) currentObject).intValue() <= 0) return false;

            Method setValue = findMethod(state.getClass(), "setValue", 2);
            if (setValue == null) return false;
            // The 0 is autoboxed to Integer for the reflective call.
            Object newStateObject = setValue.invoke(state, property, 0);
            if (!(newStateObject instanceof BlockState)) return false;

            return setBlock(level, pos, (BlockState) newStateObject);
        } catch (Throwable t) {
            long now = System.currentTimeMillis();
            if (now - lastDebugPrint > 5000L) {
                lastDebugPrint = now;
                System.out.println("[Cactus Limiter] Failed resetting cactus age: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return false;
        }
    }

    /**
     * Resolves the age property once. It first tries CactusBlock's AGE or age static field, public
     * and then declared (made accessible). Next it searches the state's own property list,
     * preferring one named age and otherwise taking the first whose class name ends with
     * IntegerProperty. A found value is cached for all later calls; null is returned uncached when
     * nothing matches.
     */
    private static Object findAgeProperty(BlockState state) {
        if (cactusAgeProperty != null) return cactusAgeProperty;
        try {
            Class<?> cactusBlockClass = Class.forName("net.minecraft.world.level.block.CactusBlock");
            for (String fieldName : new String[]{"AGE", "age"}) {
                try {
                    Field field = cactusBlockClass.getField(fieldName);
                    Object property = field.get(null);
                    if (property != null) {
                        cactusAgeProperty = property;
                        return property;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Field field = cactusBlockClass.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object property = field.get(null);
                    if (property != null) {
                        cactusAgeProperty = property;
                        return property;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Method getProperties = findMethod(state.getClass(), "getProperties", 0);
            if (getProperties != null) {
                Object properties = getProperties.invoke(state);
                if (properties instanceof Iterable) {
                    Object fallback = null;
                    for (Object property : (Iterable<?>) properties) {
                        if (property == null) continue;
                        String name = propertyName(property);
                        if ("age".equals(name)) {
                            cactusAgeProperty = property;
                            return property;
                        }
                        if (fallback == null && property.getClass().getName().endsWith("IntegerProperty")) {
                            fallback = property;
                        }
                    }
                    if (fallback != null) {
                        cactusAgeProperty = fallback;
                        return fallback;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Uses getName when it exists and returns non-null, otherwise the lowercased toString of the
     * property.
     */
    private static String propertyName(Object property) {
        try {
            Method getName = property.getClass().getMethod("getName");
            Object value = getName.invoke(property);
            if (value != null) return value.toString();
        } catch (Throwable ignored) {
        }
        return String.valueOf(property).toLowerCase(Locale.ROOT);
    }

    /**
     * Tries setBlock with flag 2 and falls back to setBlockAndUpdate only if the first lookup or
     * call throws. A non-Boolean result, such as null from a void method, counts as success. False
     * comes back when the call that ran returned false, or when both attempts threw.
     */
    private static boolean setBlock(Level level, BlockPos pos, BlockState state) {
        try {
            Method setBlock = level.getClass().getMethod("setBlock", BlockPos.class, BlockState.class, int.class);
            Object result = setBlock.invoke(level, pos, state, 2);
            return !(result instanceof Boolean) || Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
        }
        try {
            Method setBlockAndUpdate = level.getClass().getMethod("setBlockAndUpdate", BlockPos.class, BlockState.class);
            Object result = setBlockAndUpdate.invoke(level, pos, state);
            return !(result instanceof Boolean) || Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Matches by name and parameter count only; among overloads of equal count, which one wins
     * depends on the order getMethods returns, which is unspecified.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns true when hasChunk cannot be found or called, so the scan then proceeds as if the
     * chunk were loaded.
     */
    private static boolean hasChunk(Level level, int chunkX, int chunkZ) {
        try {
            Method hasChunk = level.getClass().getMethod("hasChunk", int.class, int.class);
            Object result = hasChunk.invoke(level, chunkX, chunkZ);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Falls back to -64 when neither accessor exists.
     */
    private static int getMinY(Level level) {
        String[] names = new String[]{"getMinY", "getMinBuildHeight"};
        for (String name : names) {
            try {
                Method method = level.getClass().getMethod(name);
                Object value = method.invoke(level);
                if (value instanceof Number) return ((Number) value).intValue();
            } catch (Throwable ignored) {
            }
        }
        return -64;
    }

    /**
     * Computes the top block as min Y plus height minus 1, e.g. -64 + 384 - 1 = 319, which is also
     * the value returned when the accessors are missing.
     */
    private static int getMaxY(Level level) {
        String[] names = new String[]{"getMinY", "getMinBuildHeight"};
        for (String name : names) {
            try {
                Method minMethod = level.getClass().getMethod(name);
                Method heightMethod = level.getClass().getMethod("getHeight");
                Object minY = minMethod.invoke(level);
                Object height = heightMethod.invoke(level);
                if (minY instanceof Number && height instanceof Number) {
                    return ((Number) minY).intValue() + ((Number) height).intValue() - 1;
                }
            } catch (Throwable ignored) {
            }
        }
        return 319;
    }

    /**
     * Holds an area's sweep position plus the size and center it was computed for; a mismatch with
     * the current area resets nextIndex.
     */
    private static final class ScanState {
        int nextIndex;
        int lastSize;
        int lastCenterX;
        int lastCenterZ;
    }
}
