// Stand-in for Minecraft's Block, written for Cactus Limiter.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class Block extends BlockBehaviour {
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        this(properties, Map.of());
    }

    /** A block whose states carry these properties, starting at the given values. */
    protected Block(BlockBehaviour.Properties properties, Map<IntegerProperty, Integer> defaults) {
        super(properties);
        this.defaultState = new BlockState(this, defaults);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
