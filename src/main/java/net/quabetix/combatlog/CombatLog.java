/*
 * Bukkit plugin entry point that builds the shared services on enable and passes itself to each,
 * so they read the config and reach one another through its getters. Order matters: the default
 * config is written before anything reads it, and bans are loaded before the command and listener
 * that use them are registered. On disable the combat timer is stopped and bans are written back.
 */
package net.quabetix.combatlog;

import net.quabetix.combatlog.command.CombatLogCommand;
import net.quabetix.combatlog.data.BanStorage;
import net.quabetix.combatlog.listener.CombatListener;
import net.quabetix.combatlog.metrics.MetricsInitializer;
import net.quabetix.combatlog.webhook.WebhookClient;

import org.bukkit.plugin.java.JavaPlugin;

public class CombatLog extends JavaPlugin {

    /**
     * Set only in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static CombatLog instance;
    private CombatManager combatManager;
    private BanStorage banStorage;
    private WebhookClient webhook;

    public static CombatLog getInstance() { return instance; }
    public CombatManager getCombatManager() { return combatManager; }
    public BanStorage getBanStorage() { return banStorage; }
    public WebhookClient getWebhook() { return webhook; }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        MetricsInitializer.init(this);

        this.webhook = new WebhookClient(this);
        this.banStorage = new BanStorage(this);
        this.banStorage.load();

        this.combatManager = new CombatManager(this);
        this.combatManager.startActionbarTask();

        getCommand("combatlog").setExecutor(new CombatLogCommand(this));
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getLogger().info("CombatLog aktiviert.");
    }

    @Override
    public void onDisable() {
        if (combatManager != null) combatManager.shutdown();
        if (banStorage != null) banStorage.save();
        getLogger().info("CombatLog deaktiviert.");
    }

    /**
     * Rereads the config and webhook settings and writes bans to disk; bans are not read back from
     * disk, and the combat timer keeps its current entries.
     */
    public void reloadEverything() {
        reloadConfig();
        webhook.reload();
        banStorage.save();
    }
}
