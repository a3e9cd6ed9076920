// Stand-in for Minecraft's Player, written for Cactus Limiter: a player who sneaks or not, and whose
// screen is a text stream.
package net.minecraft.world.entity.player;

import java.io.PrintStream;

import net.minecraft.network.chat.Component;

public class Player {
    private final boolean shiftKeyDown;
    private final PrintStream screen;

    public Player(boolean shiftKeyDown, PrintStream screen) {
        this.shiftKeyDown = shiftKeyDown;
        this.screen = screen;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Shows the message, above the hot bar when overlay is set, else in chat: here both print a line. */
    public void displayClientMessage(Component message, boolean overlay) {
        screen.println(message.text());
    }
}
