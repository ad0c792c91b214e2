/*
 * Reacts to server events around player combat: damage between players tags both through
 * CombatManager, and tagged players have configured commands blocked. Logging out while tagged is
 * punished according to logout-action, and death clears the tag. Bans written to BanStorage on
 * quit are read back on login to refuse entry until they run out. When discord.enabled is set and
 * the event name is listed in discord.send-events, a webhook message is also sent. Settings are
 * read from the plugin config on each event, so changes to the loaded config apply without
 * re-registering the listener.
 */
package net.quabetix.combatlog.listener;

import java.util.Locale;

import net.quabetix.combatlog.CombatLog;
import net.quabetix.combatlog.CombatManager;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.projectiles.ProjectileSource;

public class CombatListener implements Listener {
    private final CombatLog plugin;
    private final CombatManager manager;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public CombatListener(CombatLog plugin) {
        this.plugin = plugin;
        this.manager = plugin.getCombatManager();
    }

    /**
     * MONITOR with ignoreCancelled runs after other handlers and only for damage left uncancelled,
     * so blocked hits never tag anyone.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        Player attacker = null;
        if (e.getDamager() instanceof Player p) {
            attacker = p;
        } else if (e.getDamager() instanceof Projectile proj) {
            ProjectileSource src = proj.getShooter();
            if (src instanceof Player p) {
                attacker = p;
            }
        }
        // A null attacker covers mobs and projectiles without a player shooter, and the self-check
        // stops a player's own arrow from tagging them.
        if (attacker == null || attacker.equals(victim)) return;
        manager.tag(attacker, victim);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        // The bypass permission node comes from config, with combatlog.bypass as the default.
        if (p.hasPermission(plugin.getConfig().getString("bypass-permission", "combatlog.bypass"))) return;
        if (!manager.isInCombat(p.getUniqueId())) return;

        String message = e.getMessage().trim();
        if (!message.startsWith("/")) return;
        // Only the first word is compared, lowercased: "/Spawn home" gives spawn, while
        // "/essentials:spawn" gives essentials:spawn and does not match a blocked entry spawn.
        String label = message.substring(1).split("\\s+")[0].toLowerCase(Locale.ROOT);

        for (String b : plugin.getConfig().getStringList("blocked-commands")) {
            // Entries are compared without a slash, so a config entry written as /spawn never
            // matches.
            String bl = b.toLowerCase(Locale.ROOT).trim();
            if (label.equals(bl)) {
                e.setCancelled(true);
                String msg = plugin.getConfig().getString("messages.command-blocked",
                        "<red>Du kannst /%cmd% im Kampf nicht nutzen (%seconds%s verbleibend).</red>");
                // Placeholders are filled before MiniMessage parsing, so the template may wrap
                // them in tags.
                msg = msg.replace("%cmd%", label)
                        .replace("%seconds%", String.valueOf(manager.getSecondsLeft(p.getUniqueId())));
                p.sendMessage(mm.deserialize(msg));
                // Discord Hook
                if (plugin.getConfig().getBoolean("discord.enabled", false) && plugin.getConfig().getStringList("discord.send-events").contains("command-blocked")) {
                    plugin.getWebhook().sendSimple("command-blocked", p.getName() + " blockiert: /" + label);
                }
                // Stops at the first matching entry, so duplicates in the list send only one
                // message.
                return;
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Players without a tag leave without any check, and the bypass permission is only read
        // for tagged ones.
        if (!manager.isInCombat(p.getUniqueId())) return;
        if (p.hasPermission(plugin.getConfig().getString("bypass-permission", "combatlog.bypass"))) return;

        // Lowercased so KILL and kill match alike, and any value not matched below falls to the
        // log-only default.
        String action = plugin.getConfig().getString("logout-action", "only-log").toLowerCase(Locale.ROOT);
        // Every branch ends with manager.clear(p), so no tag is left behind for the departed
        // player.
        switch (action) {
            case "kill" -> {
                if (p.getHealth() > 0) {
                    p.setHealth(0);
                }
                if (plugin.getConfig().getBoolean("discord.enabled", false) && plugin.getConfig().getStringList("discord.send-events").contains("logout-punish")) {
                    plugin.getWebhook().sendSimple("logout-punish", p.getName() + " hat im Kampf ausgeloggt: Aktion=KILL");
                }
                manager.clear(p);
            }
            case "temp-ban" -> {
                // At least 1 second even if the config says 0 or less; with 900 the ban ends now +
                // 900000 ms, and the 1000L multiplier keeps the product in long range.
                int seconds = Math.max(1, plugin.getConfig().getInt("temp-ban-seconds", 900));
                long until = System.currentTimeMillis() + seconds * 1000L;
                // Persist ban (schreibe Namen)
                plugin.getBanStorage().setBan(p.getUniqueId(), until, p.getName());
                // Saved at once so the ban survives a restart before the player returns.
                plugin.getBanStorage().save();
                if (plugin.getConfig().getBoolean("discord.enabled", false) && plugin.getConfig().getStringList("discord.send-events").contains("logout-punish")) {
                    plugin.getWebhook().sendSimple("logout-punish", p.getName() + " hat im Kampf ausgeloggt: Aktion=TEMP-BAN " + seconds + "s");
                }
                manager.clear(p);
            }
            // Three spellings select the same kill-then-ban action.
            case "kill-and-ban", "killban", "kill+ban" -> {
                if (p.getHealth() > 0) {
                    p.setHealth(0);
                }
                int seconds = Math.max(1, plugin.getConfig().getInt("temp-ban-seconds", 900));
                long until = System.currentTimeMillis() + seconds * 1000L;
                // Persist ban (schreibe Namen)
                plugin.getBanStorage().setBan(p.getUniqueId(), until, p.getName());
                plugin.getBanStorage().save();
                if (plugin.getConfig().getBoolean("discord.enabled", false) && plugin.getConfig().getStringList("discord.send-events").contains("logout-punish")) {
                    plugin.getWebhook().sendSimple("logout-punish", p.getName() + " hat im Kampf ausgeloggt: Aktion=KILL+TEMP-BAN " + seconds + "s");
                }
                manager.clear(p);
            }
            default -> {
                if (plugin.getConfig().getBoolean("discord.enabled", false) && plugin.getConfig().getStringList("discord.send-events").contains("logout-punish")) {
                    plugin.getWebhook().sendSimple("logout-punish", p.getName() + " hat im Kampf ausgeloggt: Aktion=ONLY-LOG");
                }
                manager.clear(p);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        if (manager.isInCombat(p.getUniqueId())) {
            manager.clear(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent e) {
        Player p = e.getPlayer();
        // Yields 0 both for a player with no entry and for one whose ban has run out.
        long ms = plugin.getBanStorage().getMillisLeft(p.getUniqueId());
        // A ban that has run out is removed and the login allowed; bans.yml is only written when
        // there was an entry.
        if (ms <= 0) {
            if (plugin.getBanStorage().hasEntry(p.getUniqueId())) {
                // Ban abgelaufen -> aufräumen
                plugin.getBanStorage().pardon(p.getUniqueId());
                plugin.getBanStorage().save();
            }
            return;
        }
        // Rounded up so a player with 1500 ms left sees 2 seconds and never 0 while still blocked.
        long seconds = (long)Math.ceil(ms / 1000.0);
        String remaining = manager.formatDuration(seconds);
        String kick = plugin.getConfig().getString("messages.login-still-banned",
                        "Combat-Logging Sperre aktiv. Warte noch %remaining%.")
                .replace("%remaining%", remaining);
        // KICK_OTHER with the parsed component refuses the login before the player joins.
        e.disallow(PlayerLoginEvent.Result.KICK_OTHER, mm.deserialize(kick));
    }
}
