// Stand-in for Minecraft's RandomSource, written for Cactus Limiter: the random numbers handed to block
// ticks.
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
}
