/*
 * Moves violation reporting off the caller's thread. submit puts each Violation into a bounded
 * queue, and one daemon thread started by the constructor polls that queue and hands each entry to
 * report. report writes a line to the console and to the log file as the logging settings allow,
 * then posts the violation to the webhook. The config, the bridge and the webhook client are fixed
 * at construction. close sets a volatile flag that ends the loop once the queue is drained and
 * stops webhook calls, then waits up to two seconds for the thread.
 */
package io.github.bravoto.norussianallowed.core;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reports violations to the console, the violation log and the Discord webhook on one daemon
 * thread, so the caller never waits for disk or network.
 */
final class AsyncViolationReporter {
    /**
     * Bounds the memory held by unreported violations: once 1,024 entries are pending, offers fail
     * until the worker catches up.
     */
    private static final int QUEUE_CAPACITY = 1_024;
    private static final String LOG_FILE = "violations.log";

    private final BlockingQueue<Violation> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final Path logFile;
    private final PluginConfig config;
    private final PlatformBridge bridge;
    private final DiscordWebhookClient webhook;
    private final Thread worker;
    /**
     * volatile so the worker thread sees the flag that close sets from another thread, without
     * locking.
     */
    private volatile boolean closed;

    AsyncViolationReporter(Path dataDirectory, PluginConfig config, PlatformBridge bridge) {
        this.logFile = dataDirectory.resolve(LOG_FILE);
        this.config = config;
        this.bridge = bridge;
        this.webhook = webhook(config.discord(), bridge);
        // Every field is assigned before start, and Thread.start makes those writes visible to the
        // worker, so run can read them without synchronisation.
        this.worker = new Thread(this::run, "NoRussianAllowed-violation-reporter");
        // A daemon thread does not keep the JVM alive if close is never called.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /**
     * Never blocks: when the queue is full the violation is dropped.
     */
    void submit(Violation violation) {
        // offer returns false on a full queue, and that result is ignored.
        queue.offer(violation);
    }

    /**
     * Stops the thread once the queued violations are written; the webhook is skipped for them.
     */
    void close() {
        closed = true;
        try {
            // Bounded wait: if disk or network is slow, the caller returns after two seconds while
            // the worker may still be running.
            worker.join(2_000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        try {
            // The loop continues after close until the queue is empty, so violations submitted
            // earlier are still written. The 50 ms poll timeout lets the loop notice the flag when
            // nothing arrives.
            while (!closed || !queue.isEmpty()) {
                Violation violation = queue.poll(50, TimeUnit.MILLISECONDS);
                if (violation != null) {
                    report(violation);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void report(Violation violation) {
        String line = line(violation);
        // An exception from the console or the file is turned into a warning, so one failed write
        // does not stop the worker.
        try {
            if (config.logging().console()) {
                bridge.logInfo(line);
            }
            if (config.logging().file()) {
                // Each line opens, appends to and closes the file; CREATE makes the file on first
                // use.
                Files.write(logFile, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException | RuntimeException exception) {
            bridge.logWarning("A violation could not be logged", exception);
        }
        // Checking closed here means violations drained after close are logged but not posted.
        if (webhook != null && !closed) {
            try {
                int status = webhook.send(violation);
                // Any status of 300 or more, for example 404, only produces a warning; the
                // violation is not retried.
                if (status >= 300) {
                    bridge.logWarning("The Discord webhook answered with status " + status);
                }
            } catch (IOException | RuntimeException exception) {
                bridge.logWarning("The Discord webhook could not be reached", exception);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag, so the next poll throws at once and the catch in
                // run ends the loop.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Names the player and what was found, never the raw input.
     */
    private static String line(Violation violation) {
        // Produces lines such as "<instant> player=Olena uuid=<uuid> action=book found=<matches>",
        // with the matches formatted by MessageFormatter.
        return violation.occurredAt() + " player=" + violation.player().name()
                + " uuid=" + violation.player().uuid()
                + " action=" + violation.action().id()
                + " found=" + MessageFormatter.formatMatches(violation);
    }

    private static DiscordWebhookClient webhook(PluginConfig.Discord discord, PlatformBridge bridge) {
        // A blank URL turns the webhook off quietly, while a URL that WebhookEndpoint rejects is
        // logged as a warning. Both cases give null, which report checks before sending.
        if (CoreStrings.isBlank(discord.webhookUrl())) {
            return null;
        }
        try {
            URI endpoint = WebhookEndpoint.parse(discord.webhookUrl());
            return new DiscordWebhookClient(endpoint, discord.includeInput());
        } catch (ConfigException exception) {
            bridge.logWarning("The Discord webhook is disabled: " + exception.getMessage());
            return null;
        }
    }
}
