/* Stand-in for Fabric Loader and Fabric API, which no registry serves: only the members this project calls. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
