// Stand-in for Minecraft's Identifier, written for Cactus Limiter.
package net.minecraft.resources;

/** A namespaced id such as minecraft:cactus. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
