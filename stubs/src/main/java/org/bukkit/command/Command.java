/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;
    private final String permission;
    private String permissionMessage;

    protected Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage == null ? "/" + name : usage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermissionMessage(String message) {
        this.permissionMessage = message;
    }

    /**
     * Sends the permission message when the sender lacks the command's permission.
     */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(permissionMessage == null
                ? "I'm sorry, but you do not have permission to perform this command." : permissionMessage);
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] arguments);
}
