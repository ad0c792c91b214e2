/*
 * Tracks who is in combat by storing, per player UUID, the epoch-millisecond time at which the tag
 * runs out; a player counts as in combat only while that time lies in the future. tag sets or
 * extends that time and greets players who newly enter combat. The repeating task from
 * startActionbarTask shows the seconds left once a second, and drops expired entries while telling
 * online players they are safe. The map is a ConcurrentHashMap, so the task's iterator tolerates
 * puts and removes made by tag and clear while it walks the entries.
 */
package net.quabetix.combatlog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class CombatManager {

    private final CombatLog plugin;
    /**
     * An entry can outlive its expiry until the next task run removes it, which is why isInCombat
     * compares against the clock instead of only checking that a key is present.
     */
    private final Map<UUID, Long> combatUntil = new ConcurrentHashMap<>();
    private final MiniMessage mm = MiniMessage.miniMessage();
    private BukkitRunnable task;

    public CombatManager(CombatLog plugin) { this.plugin = plugin; }

    public int getCombatSeconds() {
        // Clamped to at least 1, so a zero or negative config value still tags for one second.
        return Math.max(1, plugin.getConfig().getInt("combat-duration-seconds", 15));
    }

    public boolean isInCombat(UUID uuid) {
        Long until = combatUntil.get(uuid);
        return until != null && until > System.currentTimeMillis();
    }

    public long getMillisLeft(UUID uuid) {
        Long until = combatUntil.get(uuid);
        if (until == null) return 0L;
        return Math.max(0L, until - System.currentTimeMillis());
    }

    public int getSecondsLeft(UUID uuid) {
        // Rounds up, so 1 ms left reads as 1 and 1001 ms as 2; a player who was never tagged or
        // has expired gets 0.
        return (int) Math.ceil(getMillisLeft(uuid) / 1000.0);
    }

    public void tag(Player... players) {
        // One expiry shared by every player in this call; with the default 15 s it is now + 15000
        // ms, and the long factor keeps the multiplication out of int range.
        long until = System.currentTimeMillis() + getCombatSeconds() * 1000L;
        List<String> started = new ArrayList<>();

        for (Player p : players) {
            if (p == null) continue;
            // Players holding the bypass permission, or in a game mode listed under
            // ignore-gamemodes, are skipped and get no entry.
            if (p.hasPermission(plugin.getConfig().getString("bypass-permission", "combatlog.bypass"))) continue;
            if (shouldIgnoreGamemode(p.getGameMode())) continue;

            // Checked before the put, so a player already in combat only has the timer reset,
            // without the start message or a place in the webhook list.
            boolean firstTime = !isInCombat(p.getUniqueId());
            combatUntil.put(p.getUniqueId(), until);

            if (firstTime) {
                started.add(p.getName());
                String msg = plugin.getConfig().getString("messages.tagged", "<yellow>Combat gestartet: %seconds%s</yellow>");
                p.sendMessage(mm.deserialize(msg.replace("%seconds%", String.valueOf(getCombatSeconds()))));
            }
        }

        // The webhook fires only for players whose combat started here, if discord is enabled and
        // this event name is listed in discord.send-events.
        if (!started.isEmpty() && plugin.getConfig().getBoolean("discord.enabled", false)
                && plugin.getConfig().getStringList("discord.send-events").contains("tag-start")) {
            plugin.getWebhook().sendSimple("tag-start", "Combat gestartet: " + String.join(", ", started));
        }
    }

    public void clear(UUID uuid) { combatUntil.remove(uuid); }
    public void clear(Player p) { if (p != null) clear(p.getUniqueId()); }

    public void startActionbarTask() {
        // Cancels any earlier task, so a second call does not leave two timers running.
        if (task != null) task.cancel();
        task = new BukkitRunnable() {
            @Override public void run() {
                Iterator<Map.Entry<UUID, Long>> it = combatUntil.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Long> e = it.next();
                    UUID uuid = e.getKey();
                    long left = e.getValue() - System.currentTimeMillis();
                    // Expired entries are removed even for offline players; an online player gets
                    // the now-safe message exactly once, because the entry is gone on the next
                    // run.
                    if (left <= 0L) {
                        it.remove();
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline()) {
                            String msg = plugin.getConfig().getString("messages.now-safe", "<green>Du bist nicht mehr im Kampf.</green>");
                            p.sendMessage(mm.deserialize(msg));
                        }
                        continue;
                    }
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null || !p.isOnline()) continue;
                    // Same rounding as getSecondsLeft: 4200 ms left shows 5.
                    int s = (int) Math.ceil(left / 1000.0);
                    String ab = plugin.getConfig().getString("actionbar-format", "<red>Combat: </red><white>%seconds%s</white>")
                            .replace("%seconds%", String.valueOf(s));
                    p.sendActionBar(mm.deserialize(ab));
                }
            }
        };
        // First run after 20 ticks, then every 20 ticks, about once per second at the normal tick
        // rate.
        task.runTaskTimer(plugin, 20L, 20L);
    }

    public void shutdown() {
        if (task != null) task.cancel();
        // Clearing here means no combat tags carry over past a disable.
        combatUntil.clear();
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops leading zero units: 3725 gives "1h
     * 2m 5s", 125 gives "2m 5s", and any negative value gives "0s".
     */
    public String formatDuration(long seconds) {
        Duration d = Duration.ofSeconds(Math.max(0, seconds));
        long h = d.toHours();
        long m = d.minusHours(h).toMinutes();
        long s = d.minusHours(h).minusMinutes(m).getSeconds();
        if (h > 0) return String.format("%dh %dm %ds", h, m, s);
        if (m > 0) return String.format("%dm %ds", m, s);
        return String.format("%ds", s);
    }

    private boolean shouldIgnoreGamemode(GameMode gm) {
        List<String> ignore = plugin.getConfig().getStringList("ignore-gamemodes");
        // Compared case-insensitively with the enum name, so "creative" in the config matches
        // GameMode.CREATIVE.
        return ignore.stream().anyMatch(s -> s.equalsIgnoreCase(gm.name()));
    }
}
