// Stand-in for Minecraft's Level, written for Cactus Limiter: a world of one dimension, from y -64 to 319,
// holding the blocks that were set in it. A chunk is there once a block has been set in it.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    private static final BlockState AIR = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft", "air")).defaultBlockState();

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** Chunks by chunkKey, each holding its blocks other than air. */
    private final Map<Long, Map<BlockPos, BlockState>> chunks = new HashMap<>();

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public int getMinY() {
        return -64;
    }

    public int getHeight() {
        return 384;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(chunkKey(chunkX, chunkZ));
    }

    /** Air where nothing was set. */
    public BlockState getBlockState(BlockPos pos) {
        Map<BlockPos, BlockState> chunk = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? AIR : chunk.getOrDefault(pos, AIR);
    }

    /**
     * Sets the state; when it differs from the old one, the old block's onRemove and then the new
     * block's onPlace run. Returns whether anything changed. The flags only steer what the game
     * sends to clients and neighbours, which this stand-in has not.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        Map<BlockPos, BlockState> chunk = chunks.computeIfAbsent(chunkKey(pos.getX() >> 4, pos.getZ() >> 4), key -> new HashMap<>());
        if (state.equals(AIR)) {
            chunk.remove(pos);
        } else {
            chunk.put(pos, state);
        }
        old.onRemove(this, pos, state, false);
        state.onPlace(this, pos, old, false);
        return true;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
