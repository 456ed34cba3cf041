/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.server;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.PlayerList;

/**
 * Runs the tasks it is given on its own thread, one batch a tick, and prints what players and
 * the console are sent.
 */
public class MinecraftServer {
    private final PrintStream out;
    private final List<Runnable> tasks = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands(this::print);
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    public MinecraftServer(PrintStream out) {
        this.out = out;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line.replace("\n", "\\n"));
        }
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void tick() {
        List<Runnable> due;
        synchronized (tasks) {
            due = new ArrayList<>(tasks);
            tasks.clear();
        }
        due.forEach(Runnable::run);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public void op(String name) {
        operators.add(name);
    }

    /**
     * Operators hold level 4, other players 0.
     */
    public PermissionLevel permissions(String name) {
        return new PermissionLevel(operators.contains(name) ? 4 : 0);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", new PermissionLevel(4), null,
                message -> print("to console: " + message));
    }
}
