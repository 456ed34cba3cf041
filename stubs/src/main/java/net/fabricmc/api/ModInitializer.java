/* Stand-in for Fabric Loader and Fabric API, which no registry serves: only the members this project calls. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
