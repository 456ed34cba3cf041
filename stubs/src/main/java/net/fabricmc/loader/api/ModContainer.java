/* Stand-in for Fabric Loader and Fabric API, which no registry serves: only the members this project calls. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
