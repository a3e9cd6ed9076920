// Stand-in for Minecraft's ServerLevel, written for Cactus Limiter: a server world with scheduled block
// ticks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final RandomSource random = new RandomSource();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long gameTime;

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension, false);
    }

    /** The block's tick runs delay ticks from now; a tick already waiting for that block there is kept instead. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (scheduledTicks.stream().noneMatch(tick -> tick.pos().equals(pos) && tick.block() == block)) {
            scheduledTicks.add(new ScheduledTick(pos, block, gameTime + delay));
        }
    }

    /** One game tick of this world: the block ticks now due run, each only if its block still stands there. */
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = scheduledTicks.stream().filter(tick -> tick.time() <= gameTime).toList();
        scheduledTicks.removeAll(due);
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                state.tick(this, tick.pos(), random);
            }
        }
    }

    private record ScheduledTick(BlockPos pos, Block block, long time) {
    }
}
