// Stand-in for Minecraft's Component, written for Cactus Limiter: chat text.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
