/* Stand-in for NeoForge, which no registry serves: only the members this project calls. */
package net.neoforged.neoforge.server.permission;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Resolves permission nodes through their default resolvers, the way the default permission
 * handler does.
 */
public final class PermissionAPI {
    private static List<PermissionNode<?>> registered = List.of();

    private PermissionAPI() {
    }

    /**
     * Gathers the nodes that mods register; the server does this as it starts.
     */
    public static void initialize() {
        registered = List.copyOf(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node) {
        if (!registered.contains(node)) {
            throw new IllegalStateException("The permission node " + node.getNodeName() + " was not registered");
        }
        return node.getDefaultResolver().resolve(player, player.getUUID());
    }
}
