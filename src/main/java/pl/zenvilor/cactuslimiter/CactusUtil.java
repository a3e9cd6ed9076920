/*
 * Decides whether a block state or a block object is cactus, first by the exact class name and
 * then by searching the lowercased toString text. isCactusState falls back to the state's own text
 * only when reading its block throws.
 */
package pl.zenvilor.cactuslimiter;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class CactusUtil {
    private CactusUtil() {
    }

    public static boolean isCactusState(BlockState state) {
        if (state == null) {
            return false;
        }

        try {
            Block block = state.getBlock();
            if (block == null) {
                return false;
            }

            if ("net.minecraft.world.level.block.CactusBlock".equals(block.getClass().getName())) {
                return true;
            }

            String text = String.valueOf(block).toLowerCase(Locale.ROOT);
            // The brace ends the id in Block{minecraft:cactus}, so minecraft:cactus_flower is no cactus.
            return text.contains("minecraft:cactus}")
                    || text.endsWith("cactus")
                    || text.contains("cactusblock");
        } catch (Throwable ignored) {
        }

        try {
            String text = String.valueOf(state).toLowerCase(Locale.ROOT);
            // The plain "cactus" search already covers the first check, so any state text
            // containing cactus counts here.
            return text.contains("minecraft:cactus") || text.contains("cactus");
        } catch (Throwable ignored2) {
            return false;
        }
    }

    /**
     * Takes any Object and runs the same checks as isCactusState without the state fallback; any
     * throwable gives false.
     */
    public static boolean isCactusBlock(Object block) {
        if (block == null) {
            return false;
        }

        try {
            if ("net.minecraft.world.level.block.CactusBlock".equals(block.getClass().getName())) {
                return true;
            }

            String text = String.valueOf(block).toLowerCase(Locale.ROOT);
            // The brace ends the id in Block{minecraft:cactus}, so minecraft:cactus_flower is no cactus.
            return text.contains("minecraft:cactus}")
                    || text.endsWith("cactus")
                    || text.contains("cactusblock");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
