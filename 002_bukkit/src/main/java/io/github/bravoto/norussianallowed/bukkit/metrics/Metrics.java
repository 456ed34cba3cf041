/*
 * Wraps bStats Metrics so the rest of the plug-in deals only with this class. The constructor
 * creates bStats metrics for the plug-in and service id, and addCustomChart and shutdown pass
 * straight through. The nested pie types subclass the bStats charts unchanged. Tests can subclass
 * it to capture charts instead of sending them.
 */
package io.github.bravoto.norussianallowed.bukkit.metrics;

import java.util.Map;
import java.util.concurrent.Callable;

import org.bstats.charts.CustomChart;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's bStats metrics; the packaged jar relocates bStats beside this class.
 */
public class Metrics {
    private final org.bstats.bukkit.Metrics metrics;

    public Metrics(JavaPlugin plugin, int serviceId) {
        this.metrics = new org.bstats.bukkit.Metrics(plugin, serviceId);
    }

    public void addCustomChart(CustomChart chart) {
        metrics.addCustomChart(chart);
    }

    public void shutdown() {
        metrics.shutdown();
    }

    public static final class SimplePie extends org.bstats.charts.SimplePie {
        public SimplePie(String chartId, Callable<String> callable) {
            super(chartId, callable);
        }
    }

    public static final class AdvancedPie extends org.bstats.charts.AdvancedPie {
        public AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) {
            super(chartId, callable);
        }
    }
}
