/* Stand-in for NeoForge, which no registry serves: only the members this project calls. */
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
}
