// Stand-in for Minecraft's CactusBlock, written for Cactus Limiter: a cactus and its age. Growth is the
// game's part and is not rebuilt here.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CactusBlock extends Block {
    public static final IntegerProperty AGE = new IntegerProperty("age", 0, 15);

    public CactusBlock(BlockBehaviour.Properties properties) {
        super(properties, Map.of(AGE, 0));
    }
}
