// Stand-in for Minecraft's BlockHitResult, written for Cactus Limiter: the block a player clicked.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record BlockHitResult(BlockPos pos) {
}
