// Stand-in for Minecraft's InteractionResult, written for Cactus Limiter.
package net.minecraft.world;

/** SUCCESS: the interaction was handled; PASS: the block did nothing with it. */
public enum InteractionResult {
    SUCCESS,
    PASS
}
