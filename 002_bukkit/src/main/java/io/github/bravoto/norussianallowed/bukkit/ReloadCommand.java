/*
 * Handles the single "reload" argument. After a permission check, it runs plugin.reloadProtection
 * on one daemon background thread and applies the resulting update through scheduler.runGlobal.
 * Feedback goes back through a task target captured from the sender. The background thread waits
 * until the global task finishes, so queued reloads run one after another, each after the previous
 * update is applied. Once close has run, a reload that has not started is skipped and one that
 * finishes loading discards its update.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.core.ConfigException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

final class ReloadCommand implements CommandExecutor, TabCompleter, AutoCloseable {
    /**
     * Checked both before running the command and before offering tab completions.
     */
    static final String RELOAD_PERMISSION = "norussianallowed.reload";

    private final NoRussianAllowedPlugin plugin;
    private final PlatformTaskScheduler scheduler;
    private final ExecutorService executor;
    private final AtomicBoolean closed = new AtomicBoolean();

    ReloadCommand(NoRussianAllowedPlugin plugin, PlatformTaskScheduler scheduler) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        // A single daemon thread, so reloads never overlap and the thread cannot keep the JVM
        // alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "nra-reload");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        if (!sender.hasPermission(RELOAD_PERMISSION)) {
            sender.sendMessage(LegacyText.colorize(plugin.protectionManager().currentConfig().messages().noPermission()));
            return true;
        }
        // Returning false makes Bukkit show the command's usage text.
        if (arguments.length != 1 || !"reload".equalsIgnoreCase(arguments[0])) {
            return false;
        }
        // The target is captured here on the calling thread, before the work moves to the reload
        // thread.
        PlatformTaskScheduler.TaskTarget feedbackTarget = scheduler.capture(sender);
        try {
            executor.execute(() -> reload(sender, feedbackTarget));
        } catch (RejectedExecutionException exception) {
            sendFeedback(sender, feedbackTarget, reloadFailureMessage());
        }
        return true;
    }

    private void reload(CommandSender sender, PlatformTaskScheduler.TaskTarget feedbackTarget) {
        // closed is checked before and after the slow reload, so a closed command neither starts a
        // reload nor applies one. A ConfigException is logged as a warning with its message only;
        // other errors are logged as severe with their stack trace.
        if (closed.get()) {
            return;
        }
        try {
            NoRussianAllowedPlugin.ReloadUpdate update = plugin.reloadProtection();
            if (closed.get()) {
                return;
            }
            applyUpdate(sender, feedbackTarget, update);
        } catch (ConfigException exception) {
            plugin.getLogger().log(Level.WARNING, "Configuration reload failed: " + exception.getMessage());
            sendFeedback(sender, feedbackTarget, reloadFailureMessage());
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Configuration reload failed unexpectedly", exception);
            sendFeedback(sender, feedbackTarget, reloadFailureMessage());
        }
    }

    private void applyUpdate(
            CommandSender sender,
            PlatformTaskScheduler.TaskTarget feedbackTarget,
            NoRussianAllowedPlugin.ReloadUpdate update) {
        // The latch is counted down in finally, so await returns even if applying or sending
        // feedback throws. When runGlobal returns false, nothing will count the latch down, so the
        // method sends the failure message and returns without waiting.
        CountDownLatch completed = new CountDownLatch(1);
        boolean scheduled = scheduler.runGlobal(() -> {
            try {
                plugin.applyReloadUpdate(update);
                sendFeedback(sender, feedbackTarget, update.successMessage());
            } finally {
                completed.countDown();
            }
        });
        if (!scheduled) {
            sendFeedback(sender, feedbackTarget, reloadFailureMessage());
            return;
        }
        try {
            completed.await();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag. shutdownNow in close interrupts this thread, which ends
            // the wait early.
            Thread.currentThread().interrupt();
        }
    }

    private String reloadFailureMessage() {
        // Read from the config that is current when the failure is reported.
        return plugin.protectionManager().currentConfig().messages().reloadFailure();
    }

    private static void sendFeedback(
            CommandSender sender,
            PlatformTaskScheduler.TaskTarget feedbackTarget,
            String message) {
        // The text is colorized on the calling thread, and only the send runs on the captured
        // target.
        String formatted = LegacyText.colorize(message);
        feedbackTarget.execute(() -> sender.sendMessage(formatted));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        if (!sender.hasPermission(RELOAD_PERMISSION) || arguments.length != 1) {
            return Collections.emptyList();
        }
        // Matching ignores case: "RE" becomes "re" and suggests "reload", an empty prefix also
        // suggests it, and "x" suggests nothing.
        String prefix = arguments[0].toLowerCase(Locale.ROOT);
        return "reload".startsWith(prefix)
                ? Collections.singletonList("reload")
                : Collections.emptyList();
    }

    @Override
    public void close() {
        // Only the first call shuts the executor down. shutdownNow interrupts a running reload and
        // drops queued ones.
        if (closed.compareAndSet(false, true)) {
            executor.shutdownNow();
        }
    }
}
