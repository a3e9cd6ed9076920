// Stand-in for Minecraft's MinecraftServer, written for Cactus Limiter: its worlds and the server tick
// that fires Fabric's tick events.
package net.minecraft.server;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final List<ServerLevel> levels;

    public MinecraftServer(List<ServerLevel> levels) {
        this.levels = List.copyOf(levels);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    /** One server tick: each world ticks between its start and end events, all inside the server's. */
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.fire(listener -> listener.onStartTick(this));
        for (ServerLevel level : levels) {
            ServerTickEvents.START_WORLD_TICK.fire(listener -> listener.onStartTick(level));
            level.tick();
            ServerTickEvents.END_WORLD_TICK.fire(listener -> listener.onEndTick(level));
        }
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
    }
}
