// Stand-in for Minecraft's Item, written for Cactus Limiter.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
    private final String descriptionId;

    public Item(Item.Properties properties) {
        Identifier id = properties.id.location();
        this.descriptionId = properties.descriptionPrefix + "." + id.namespace() + "." + id.path();
    }

    /** The translation key, as in block.cactus_limiter.cactus_growth_limiter. */
    @Override
    public String toString() {
        return descriptionId;
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private String descriptionPrefix = "item";

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** The item takes the block's translation key. */
        public Properties useBlockDescriptionPrefix() {
            descriptionPrefix = "block";
            return this;
        }
    }
}
