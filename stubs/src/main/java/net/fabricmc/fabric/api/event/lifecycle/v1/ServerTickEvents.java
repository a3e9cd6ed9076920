// Stand-in for Fabric API's ServerTickEvents, written for Cactus Limiter. MinecraftServer fires them.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The four tick events are plain listener lists here, and MinecraftServer.tickServer fires them.
 */
public final class ServerTickEvents {
    public static final Event<StartTick> START_SERVER_TICK = new Event<>();
    public static final Event<EndTick> END_SERVER_TICK = new Event<>();
    public static final Event<StartWorldTick> START_WORLD_TICK = new Event<>();
    public static final Event<EndWorldTick> END_WORLD_TICK = new Event<>();

    private ServerTickEvents() {
    }

    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    public interface StartWorldTick {
        void onStartTick(ServerLevel world);
    }

    public interface EndWorldTick {
        void onEndTick(ServerLevel world);
    }
}
