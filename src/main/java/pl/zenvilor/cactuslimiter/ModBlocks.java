/*
 * Creates the cactus growth limiter block and its block item while the class initializes. Registry
 * constants, ResourceKey.create and Registry.register are all resolved by reflection. register
 * builds the mod's Identifier, turns it into block and item resource keys, and stores the block
 * key in the properties before the block is constructed. It then registers the block and, if
 * asked, an item under the same id. Any lookup or registration failure is rethrown as a
 * RuntimeException, so it surfaces as a failure of this class's static initialization.
 */
package pl.zenvilor.cactuslimiter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers blocks and their items through reflection, accepting either
 * BLOCK/ITEM or BLOCKS/ITEMS as the registry constant names.
 */
public final class ModBlocks {
    /**
     * Evaluated on first use of the class, so the first reference performs registration, whether
     * that is initialize or another class reading this field.
     */
    public static final Block CACTUS_GROWTH_LIMITER = register(
            "cactus_growth_limiter",
            CactusLimiterBlock::new,
            BlockBehaviour.Properties.of().strength(2.5F, 8.0F).noOcclusion(),
            true
    );

    public static void initialize() {
        // No-op. The static field forces class loading and keeps registration obvious.
    }

    /**
     * The item registry key is resolved even when createItem is false. The block's key has to be
     * on the properties before factory.apply, because the block is built from them.
     */
    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties, boolean createItem) {
        Identifier id = Identifier.fromNamespaceAndPath(CactusLimiter.MOD_ID, path);

        Object blockRegistryKey = registryKeyConstant("BLOCK", "BLOCKS");
        Object itemRegistryKey = registryKeyConstant("ITEM", "ITEMS");

        Object resourceKey = createResourceKey(blockRegistryKey, id);
        Block block = factory.apply(properties.setId((ResourceKey) resourceKey));
        registerAnyRegistry("BLOCK", "BLOCKS", resourceKey, block);

        if (createItem) {
            Object itemKey = createResourceKey(itemRegistryKey, id);
            // The item shares the block's id but gets its own key in the item registry.
            BlockItem blockItem = new BlockItem(block, new Item.Properties().setId((ResourceKey) itemKey).useBlockDescriptionPrefix());
            registerAnyRegistry("ITEM", "ITEMS", itemKey, blockItem);
        }

        return block;
    }

    /**
     * Checks the exact names first, then any public field matching either name ignoring case. A
     * missing field moves on to the next name, while other errors and the final
     * IllegalStateException are wrapped in a RuntimeException.
     */
    private static Object registryKeyConstant(String classicName, String modernName) {
        try {
            Class<?> registriesClass = Class.forName("net.minecraft.core.registries.Registries");
            for (String name : new String[]{classicName, modernName}) {
                try {
                    Object value = registriesClass.getField(name).get(null);
                    if (value != null) return value;
                } catch (NoSuchFieldException ignored) {
                    // Try next name.
                }
            }
            for (Field field : registriesClass.getFields()) {
                String name = field.getName();
                if (classicName.equalsIgnoreCase(name) || modernName.equalsIgnoreCase(name)) {
                    Object value = field.get(null);
                    if (value != null) return value;
                }
            }
            throw new IllegalStateException("Cannot find Registries." + classicName + " or ." + modernName);
        } catch (Throwable throwable) {
            throw new RuntimeException("Failed to resolve Minecraft registry key constant for " + classicName, throwable);
        }
    }

    /**
     * Calls each public two-argument create in turn and returns the first result that does not
     * throw; if none succeeds, the last failure becomes the cause.
     */
    private static Object createResourceKey(Object registryKey, Identifier id) {
        try {
            Class<?> resourceKeyClass = Class.forName("net.minecraft.resources.ResourceKey");
            Throwable last = null;
            for (Method method : resourceKeyClass.getMethods()) {
                if (!method.getName().equals("create") || method.getParameterCount() != 2) continue;
                try {
                    return method.invoke(null, registryKey, id);
                } catch (Throwable throwable) {
                    last = throwable;
                }
            }
            throw new IllegalStateException("Cannot call ResourceKey.create(registryKey, id)", last);
        } catch (Throwable throwable) {
            throw new RuntimeException("Failed to create ResourceKey for " + id, throwable);
        }
    }

    /**
     * Finds the registry field with the same exact-then-case-insensitive search as
     * registryKeyConstant. It then tries each three-argument Registry.register with a null
     * receiver, so instance overloads fail with NullPointerException and the next one is tried.
     */
    private static void registerAnyRegistry(String classicName, String modernName, Object resourceKey, Object object) {
        try {
            Class<?> builtInRegistries = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            Object registry = null;
            for (String name : new String[]{classicName, modernName}) {
                try {
                    registry = builtInRegistries.getField(name).get(null);
                    if (registry != null) break;
                } catch (NoSuchFieldException ignored) {
                    // Try next name.
                }
            }
            if (registry == null) {
                for (Field field : builtInRegistries.getFields()) {
                    String name = field.getName();
                    if (classicName.equalsIgnoreCase(name) || modernName.equalsIgnoreCase(name)) {
                        registry = field.get(null);
                        if (registry != null) break;
                    }
                }
            }
            if (registry == null) {
                throw new IllegalStateException("Cannot find BuiltInRegistries field " + classicName + " or " + modernName);
            }

            Class<?> registryClass = Class.forName("net.minecraft.core.Registry");
            Throwable last = null;
            for (Method method : registryClass.getMethods()) {
                if (!method.getName().equals("register") || method.getParameterCount() != 3) continue;
                try {
                    method.invoke(null, registry, resourceKey, object);
                    return;
                } catch (Throwable throwable) {
                    last = throwable;
                }
            }
            throw new IllegalStateException("Cannot call Registry.register(registry, key, value)", last);
        } catch (Throwable throwable) {
            throw new RuntimeException("Failed to register Cactus Limiter object in Minecraft registry", throwable);
        }
    }
}
