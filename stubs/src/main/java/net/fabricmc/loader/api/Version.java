/* Stand-in for Fabric Loader and Fabric API, which no registry serves: only the members this project calls. */
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
