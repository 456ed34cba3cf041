/* Stand-in Bukkit server, not a real one: it does the host's part for the plug-in and no more. */
package standin.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

import standin.HostScript;

/**
 * A server in one folder: its plug-ins live in plugins/, players join and act through the
 * HostScript actions, and everything a player or the console is sent is printed.
 */
public final class StandinServer implements Server, HostScript.Actions {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Thread primaryThread = Thread.currentThread();
    private final StandinScheduler scheduler = new StandinScheduler(this::report);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this::report);
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Console console = new Console();

    public StandinServer(File folder, PrintStream out) {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Turns bStats off for this server, with its own switch, before any plug-in starts it.
     */
    public void disableMetrics() throws IOException {
        File config = new File(pluginsFolder, "bStats/config.yml");
        config.getParentFile().mkdirs();
        java.nio.file.Files.write(config.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds, registers its commands and
     * permissions, and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, pluginsFolder, logger);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + plugin.getName() + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Aliases are not read, so a command answers only to its plugin.yml name, unlike Bukkit.
        plugin.getDescription().getCommands().forEach((name, values) -> commands.put(name, new PluginCommand(
                name, (String) values.get("usage"), (String) values.get("permission"), plugin)));
        // Only each permission's default is kept and its children are ignored, unlike Bukkit.
        plugin.getDescription().getPermissions().forEach((name, values) ->
                permissionDefaults.put(name, String.valueOf(values.getOrDefault("default", "op"))));
        pluginManager.add(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void stop() {
        for (StandinPlayer player : players.values()) {
            player.kickPlayer("Server closed");
        }
        pluginManager.disablePlugins();
    }

    public StandinPlayer getPlayer(String name) {
        // Only an exact name matches, unlike Bukkit's getPlayer(String), which ignores case and
        // accepts a name prefix.
        return players.get(name);
    }

    public Console console() {
        return console;
    }

    void print(String line) {
        synchronized (out) {
            out.println(line.replace("\n", "\\n"));
        }
    }

    private void report(Throwable failure) {
        print("[Server] SEVERE: " + failure);
    }

    boolean isOp(String name) {
        return operators.contains(name);
    }

    /**
     * A permission that plugin.yml does not name defaults to operators, as on a server.
     */
    boolean hasPermission(boolean op, String permission) {
        // Only the spellings true, false and not op are read, so any other, such as !op or notop,
        // counts as op here, while Bukkit reads those as not op.
        switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    void remove(StandinPlayer player) {
        if (players.remove(player.getName(), player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    private boolean allowed(Event event) {
        return !((Cancellable) call(event)).isCancelled();
    }

    private StandinPlayer player(String name) {
        StandinPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    @Override
    public void join(String name, String locale, String address) {
        UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent login;
        try {
            // Fired on the calling thread, and no PlayerLoginEvent follows, whereas a Bukkit
            // server fires this event off the main thread.
            login = call(new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(address), uniqueId));
        } catch (java.net.UnknownHostException exception) {
            throw new IllegalArgumentException("not an address: " + address, exception);
        }
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("disconnected " + name + ": " + login.getKickMessage());
            return;
        }
        StandinPlayer player = new StandinPlayer(this, name, uniqueId, locale);
        players.put(name, player);
        print("joined " + name);
        call(new PlayerJoinEvent(player));
    }

    @Override
    public void locale(String name, String locale) {
        StandinPlayer player = player(name);
        player.setLocale(locale);
        call(new PlayerLocaleChangeEvent(player, locale));
    }

    @Override
    public void chat(String name, String text) {
        // Fired on the calling thread, unlike on a Bukkit server, and the text is only printed,
        // not sent to other players.
        if (allowed(new AsyncPlayerChatEvent(player(name), text))) {
            print("chat <" + name + "> " + text);
        }
    }

    @Override
    public void command(String name, String text) {
        StandinPlayer player = player(name);
        if (allowed(new PlayerCommandPreprocessEvent(player, text))) {
            // The original text is run, so any change listeners make to the event's message is
            // lost, while Bukkit runs the event's message.
            dispatchCommand(player, text.startsWith("/") ? text.substring(1) : text);
        }
    }

    @Override
    public void sign(String name, List<String> lines) {
        if (allowed(new SignChangeEvent(player(name), lines.toArray(new String[0])))) {
            print("sign " + name + ": " + String.join("|", lines));
        }
    }

    @Override
    public void book(String name, String title, List<String> pages) {
        BookMeta book = (BookMeta) new ItemStack(Material.WRITABLE_BOOK).getItemMeta();
        book.setTitle(title);
        book.setPages(pages);
        if (allowed(new PlayerEditBookEvent(player(name), book))) {
            print("book " + name + ": " + title);
        }
    }

    @Override
    public void rename(String name, String text) {
        ItemStack result = named(Material.PAPER, text);
        InventoryView anvil = new InventoryView(InventoryType.ANVIL);
        if (allowed(new InventoryClickEvent(anvil, player(name), 2, result))) {
            print("renamed " + name + ": " + text);
        }
    }

    @Override
    public void nametag(String name, String text) {
        StandinPlayer player = player(name);
        player.setItemInHand(named(Material.NAME_TAG, text));
        if (allowed(new PlayerInteractEntityEvent(player))) {
            print("nametag " + name + ": " + text);
        }
    }

    private static ItemStack named(Material material, String text) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(text);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public void op(String name) {
        operators.add(name);
        print("op " + name);
    }

    @Override
    public void quit(String name) {
        StandinPlayer player = player(name);
        print("left " + name);
        remove(player);
    }

    @Override
    public void console(String command) {
        dispatchCommand(console, command);
    }

    @Override
    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            tick();
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Runs a command line without its slash: the command's permission, its executor, its usage.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("command " + sender.getName() + ": " + commandLine);
        String[] words = commandLine.trim().split(" +");
        // Unlike Bukkit, the name is not lowercased and no plugin:command prefix is understood.
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "standin-1.0";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-R0.1-standin";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, unlike Bukkit's live view, so later joins and quits don't show in it.
        return List.copyOf(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    /**
     * The server console: it holds every permission and records what it is sent.
     */
    public final class Console implements ConsoleCommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        public List<String> messages() {
            return messages;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            print("to console: " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Bukkit's console is an operator, so a permission that defaults to false or not op is
            // denied to it, but here every permission is granted.
            return true;
        }
    }
}
