// Stand-in for Fabric Loader's ModInitializer, written for Cactus Limiter.
package net.fabricmc.api;

/** A mod's main entrypoint: the loader creates it and calls onInitialize once at start. */
public interface ModInitializer {
    void onInitialize();
}
