/*
 * Sets up bStats metrics for the plugin with two custom charts, one counting online players and
 * one naming the server type from the version string. Any failure while starting is caught and
 * only logged, so plugin startup goes on.
 */
package net.quabetix.combatlog.metrics;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class MetricsInitializer {
    private MetricsInitializer() {}

    // Trage hier deine bStats Plugin-ID ein
    private static final int BSTATS_PLUGIN_ID = 0;

    public static void init(JavaPlugin plugin) {
        try {
            Metrics metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);
            // Anzahl Online Spieler
            metrics.addCustomChart(new SingleLineChart("online_players", () -> Bukkit.getOnlinePlayers().size()));
            // Server-Typ (Paper/Spigot/Purpur) anhand des Versions-Strings
            metrics.addCustomChart(new SimplePie("server_type", () -> {
                // Checked in this order, so a version string containing both purpur and paper is
                // reported as Purpur.
                String v = Bukkit.getVersion().toLowerCase();
                if (v.contains("purpur")) return "Purpur";
                if (v.contains("paper")) return "Paper";
                if (v.contains("spigot")) return "Spigot";
                return "Unknown";
            }));
            // Logged only when Metrics and both charts were set up without an exception.
            plugin.getLogger().info("[bStats] Metrics aktiv (Plugin-ID: " + BSTATS_PLUGIN_ID + ")");
        } catch (Exception ex) {
            plugin.getLogger().warning("[bStats] Fehler beim Initialisieren von bStats: " + ex.getMessage());
        }
    }
}
