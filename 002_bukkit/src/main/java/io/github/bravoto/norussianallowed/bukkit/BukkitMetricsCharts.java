/*
 * Counts blocked actions by type and registers the plugin's custom metrics charts. Listeners call
 * record as actions are blocked, and the blocked-actions chart drains those counters each time it
 * is sampled. The other charts read the current configuration through the supplier or report a
 * fixed transport label.
 */
package io.github.bravoto.norussianallowed.bukkit;

import io.github.bravoto.norussianallowed.bukkit.metrics.Metrics;
import io.github.bravoto.norussianallowed.core.ActionType;
import io.github.bravoto.norussianallowed.core.PluginConfig;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

final class BukkitMetricsCharts {
    /**
     * Filled for every action type in the static block and never changed afterwards, so concurrent
     * gets only read. LongAdder absorbs the concurrent increments.
     */
    private static final Map<ActionType, LongAdder> BLOCKED_ACTIONS =
            new EnumMap<>(ActionType.class);

    private BukkitMetricsCharts() {
    }

    static {
        for (ActionType action : ActionType.values()) {
            BLOCKED_ACTIONS.put(action, new LongAdder());
        }
    }

    static void register(Metrics metrics, Supplier<PluginConfig> configSupplier,
                         String localeTransport) {
        metrics.addCustomChart(new Metrics.AdvancedPie("blocked_actions", () -> {
            Map<String, Integer> values = new LinkedHashMap<>();
            for (Map.Entry<ActionType, LongAdder> entry : BLOCKED_ACTIONS.entrySet()) {
                // sumThenReset makes each sample count only blocks since the previous sample.
                // Types with zero are left out, and counts above Integer.MAX_VALUE are clamped.
                long count = entry.getValue().sumThenReset();
                if (count > 0) {
                    values.put(entry.getKey().id(),
                            (int) Math.min(Integer.MAX_VALUE, count));
                }
            }
            return values;
        }));
        metrics.addCustomChart(new Metrics.SimplePie("ip_blocking",
                () -> configSupplier.get().ipBlocking().enabled() ? "Enabled" : "Disabled"));
        metrics.addCustomChart(new Metrics.SimplePie("discord_webhook",
                () -> configSupplier.get().discord().webhookUrl().isEmpty()
                        ? "Disabled"
                        : "Enabled"));
        metrics.addCustomChart(
                new Metrics.SimplePie("locale_transport", () -> localeTransport));
    }

    static void record(ActionType action) {
        LongAdder counter = BLOCKED_ACTIONS.get(action);
        // A null action finds no counter and is ignored.
        if (counter != null) {
            counter.increment();
        }
    }
}
