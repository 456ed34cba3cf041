/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, String permission, Plugin owner) {
        super(name, usage, permission);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * Checks the permission, runs the executor and sends the usage when it returns false.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] arguments) {
        if (!owner.isEnabled() || executor == null || !testPermission(sender)) {
            return false;
        }
        if (!executor.onCommand(sender, this, label, arguments)) {
            sender.sendMessage(getUsage().replace("<command>", label));
            return false;
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] arguments) {
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, alias, arguments);
    }
}
