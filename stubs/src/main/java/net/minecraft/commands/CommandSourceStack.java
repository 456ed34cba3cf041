/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * Who runs a command: a player or the console, with its permission level and where its feedback
 * goes.
 */
public class CommandSourceStack {
    private final String name;
    private final PermissionLevel permissions;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    public CommandSourceStack(String name, PermissionLevel permissions, ServerPlayer player,
            Consumer<Component> output) {
        this.name = name;
        this.permissions = permissions;
        this.player = player;
        this.output = output;
    }

    public String getTextName() {
        return name;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public PermissionLevel permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
