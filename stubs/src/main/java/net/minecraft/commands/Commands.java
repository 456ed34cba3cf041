/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * The server's command dispatcher.
 */
public class Commands {
    public static final PermissionLevel LEVEL_GAMEMASTERS = new PermissionLevel(2);
    public static final PermissionLevel LEVEL_OWNERS = new PermissionLevel(4);

    /**
     * Starts as an empty dispatcher in this stub, unlike Minecraft, where the constructor
     * registers all vanilla commands.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> log;

    public Commands(Consumer<String> log) {
        this.log = log;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static Predicate<CommandSourceStack> hasPermission(PermissionLevel level) {
        return source -> level.check(source.permissions());
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command with or without its slash; an unknown command is reported to the source.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        log.accept("command " + source.getTextName() + ": " + line);
        try {
            dispatcher.execute(line, source);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        }
    }

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
