// Stand-in for Minecraft's BuiltInRegistries, written for Cactus Limiter: the block registry starts
// with minecraft:air, minecraft:cactus and minecraft:cactus_flower (the flower that grows on a cactus),
// the only vanilla blocks this stand-in has.
package net.minecraft.core.registries;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        vanillaBlock("air", Block::new);
        vanillaBlock("cactus", CactusBlock::new);
        vanillaBlock("cactus_flower", Block::new);
    }

    private BuiltInRegistries() {
    }

    private static void vanillaBlock(String path, Function<BlockBehaviour.Properties, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", path));
        Registry.register(BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key)));
    }
}
