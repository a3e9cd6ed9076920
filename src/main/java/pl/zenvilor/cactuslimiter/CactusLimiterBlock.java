/*
 * Limiter block whose server-side right click toggles its area or, while sneaking, cycles the area
 * size in AreaStore, then calls GrowthWatchdog.kick and reports the new state to the player.
 * Placement hands the position to GrowthWatchdog.scheduleLimiterTick, each scheduled tick goes to
 * GrowthWatchdog.tickFromLimiterBlock, and replacing the block with another kind deletes its area.
 * InteractionResult values and chat messages are reached by reflection, each lookup falling back
 * to the next, and failures are swallowed.
 */
package pl.zenvilor.cactuslimiter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CactusLimiterBlock extends Block {
    public CactusLimiterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success, so the store and its file are changed only by the
        // server's handling of the click.
        if (level.isClientSide()) {
            return result("SUCCESS", true);
        }

        try {
            if (player.isShiftKeyDown()) {
                AreaStore.Area area = AreaStore.cycleSize(level, pos);
                // kick runs only after the store call has returned the updated area.
                GrowthWatchdog.kick(level, pos);
                send(player, "§a[Cactus Limiter] Range: §e" + area.size + "x" + area.size + "§a chunks. Growth blocking: " + (area.active ? "§2ENABLED" : "§cDISABLED"));
            } else {
                AreaStore.Area area = AreaStore.toggle(level, pos);
                GrowthWatchdog.kick(level, pos);
                send(player, "§a[Cactus Limiter] Growth blocking: " + (area.active ? "§2ENABLED" : "§cDISABLED") + "§a, range: §e" + area.size + "x" + area.size + "§a chunks.");
            }
        } catch (Throwable throwable) {
            // Any failure in the store or watchdog calls ends here as a red chat line plus a stack
            // trace, and the click still returns success.
            send(player, "§c[Cactus Limiter] Error while changing settings. Check latest.log.");
            throwable.printStackTrace();
        }

        return result("SUCCESS", true);
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        try {
            if (!level.isClientSide()) {
                GrowthWatchdog.scheduleLimiterTick(level, pos);
            }
        } catch (Throwable ignored) {
        }
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Called for the server's scheduled ticks, and everything it does is left to
        // GrowthWatchdog.
        GrowthWatchdog.tickFromLimiterBlock(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        try {
            // If newState is still this block, as on a property change, the area is kept; null or
            // a different block removes it before super runs.
            if (!level.isClientSide() && (newState == null || !newState.is(this))) {
                AreaStore.remove(level, pos);
            }
        } catch (Throwable ignored) {
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    // Looks the result up by reflection so the block works across versions with different InteractionResult APIs
    private static InteractionResult result(String name, boolean withoutItem) {
        Object value = null;
        try {
            // Lookup order: public static field by name, then the declared field made accessible,
            // then for SUCCESS the factories sidedSuccess(true) and success(true), then PASS;
            // whatever is found is then passed through withoutItem() when that method exists.
            Class<?> resultClass = Class.forName("net.minecraft.world.InteractionResult");
            try {
                value = resultClass.getField(name).get(null);
            } catch (Throwable ignored) {
                try {
                    Field field = resultClass.getDeclaredField(name);
                    field.setAccessible(true);
                    value = field.get(null);
                } catch (Throwable ignored2) {
                }
            }
            if (value == null && "SUCCESS".equals(name)) {
                value = callStaticBoolean(resultClass, "sidedSuccess", true);
                if (value == null) {
                    value = callStaticBoolean(resultClass, "success", true);
                }
            }
            if (value == null) {
                try {
                    value = resultClass.getField("PASS").get(null);
                } catch (Throwable ignored) {
                }
            }
            if (withoutItem && value != null) {
                try {
                    Object changed = value.getClass().getMethod("withoutItem").invoke(value);
                    if (changed != null) {
                        value = changed;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (value == null) {
                // When every lookup fails, null is what useWithoutItem hands back.
                return null;
            }
            return (InteractionResult) value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls a static method that takes one boolean; returns null if the method is absent or the
     * call throws.
     */
    private static Object callStaticBoolean(Class<?> clazz, String name, boolean value) {
        try {
            Method method = clazz.getMethod(name, boolean.class);
            return method.invoke(null, value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds Component.literal(message) by reflection and sends it with
     * displayClientMessage(component, true) or, only when that method is absent, with
     * sendSystemMessage; other errors drop the message silently.
     */
    private static void send(Player player, String message) {
        try {
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Method literal = componentClass.getMethod("literal", String.class);
            Object component = literal.invoke(null, message);

            try {
                // getMethod searches the player's runtime class and includes inherited public
                // methods.
                Method method = player.getClass().getMethod("displayClientMessage", componentClass, boolean.class);
                method.invoke(player, component, true);
                return;
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Method method = player.getClass().getMethod("sendSystemMessage", componentClass);
                method.invoke(player, component);
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
