/*
 * Fabric entry point that calls ModBlocks.initialize, AreaStore.load and GrowthWatchdog.register
 * in that order, then prints a usage hint.
 */
package pl.zenvilor.cactuslimiter;

import net.fabricmc.api.ModInitializer;

public final class CactusLimiter implements ModInitializer {
    public static final String MOD_ID = "cactus_limiter";

    @Override
    public void onInitialize() {
        ModBlocks.initialize();
        AreaStore.load();
        GrowthWatchdog.register();

        System.out.println("[Cactus Limiter] Loaded. Right click the block to toggle cactus growth blocking. Sneak + right click cycles chunk range.");
    }
}
