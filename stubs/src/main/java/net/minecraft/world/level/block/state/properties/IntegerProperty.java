// Stand-in for Minecraft's IntegerProperty, written for Cactus Limiter.
package net.minecraft.world.level.block.state.properties;

/** A block state property taking the whole numbers from min to max. */
public record IntegerProperty(String name, int min, int max) {
    public String getName() {
        return name;
    }
}
