/*
 * Handles the /combatlog subcommands and their tab completion. reload, clear, pardon and ban need
 * the configured admin permission, while info does not. pardon and ban resolve their target in the
 * same order and stop at the first hit: exact online name, then a UUID string, then the last known
 * names kept by BanStorage, then the server's offline player cache. Ban changes are saved at once,
 * and reload, pardon and ban post to the webhook when discord is enabled and their event name is
 * listed in discord.send-events.
 */
package net.quabetix.combatlog.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.quabetix.combatlog.CombatLog;
import net.quabetix.combatlog.CombatManager;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CombatLogCommand implements CommandExecutor, TabCompleter {

    private final CombatLog plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public CombatLogCommand(CombatLog plugin) { this.plugin = plugin; }

    /**
     * Sends the denial message itself, so callers only need to return true when it fails.
     */
    private boolean checkPerm(CommandSender s) {
        String perm = plugin.getConfig().getString("admin-permission", "combatlog.admin");
        if (!s.hasPermission(perm)) {
            s.sendMessage(mm.deserialize("<red>Keine Berechtigung.</red>"));
            return false;
        }
        return true;
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // Every branch returns true, so Bukkit never prints the plugin.yml usage line; each branch
        // sends its own usage text instead.
        if (args.length == 0) {
            s.sendMessage(mm.deserialize("<gray>/combatlog <reload|clear|pardon|ban|info> ...</gray>"));
            return true;
        }

        // Lowercased with Locale.ROOT, so "RELOAD" matches and locale-specific case rules cannot
        // change the result.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (!checkPerm(s)) return true;
                plugin.reloadEverything();
                s.sendMessage(mm.deserialize(plugin.getConfig().getString("messages.reloaded", "<green>Reloaded.</green>")));
                if (plugin.getConfig().getBoolean("discord.enabled", false)
                        && plugin.getConfig().getStringList("discord.send-events").contains("reload")) {
                    // Sent after the reload, so the webhook uses the freshly read settings.
                    plugin.getWebhook().sendSimple("reload", "Config reloaded by " + s.getName());
                }
                return true;
            }

            case "clear" -> {
                if (!checkPerm(s)) return true;
                if (args.length < 2) { s.sendMessage(mm.deserialize("<gray>Nutzen: /combatlog clear <player></gray>")); return true; }
                // Bukkit.getPlayer also accepts a name prefix, unlike the exact lookup used by
                // pardon and ban, so a short input can match another online player.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { s.sendMessage(mm.deserialize("<red>Spieler nicht online.</red>")); return true; }
                // Removes only the timer entry; the now-safe message is not sent, since the task
                // no longer sees the entry.
                plugin.getCombatManager().clear(target);
                s.sendMessage(mm.deserialize(plugin.getConfig().getString(
                        "messages.admin-cleared", "<green>Combat für %player% zurückgesetzt.</green>"
                ).replace("%player%", target.getName())));
                return true;
            }

            case "pardon" -> {
                if (!checkPerm(s)) return true;
                if (args.length < 2) { s.sendMessage(mm.deserialize("<gray>Nutzen: /combatlog pardon <player|uuid></gray>")); return true; }
                String input = args[1];

                // 1) Online-Match exakt
                Player online = Bukkit.getPlayerExact(input);
                UUID targetId = (online != null) ? online.getUniqueId() : null;

                // 2) UUID direkt
                if (targetId == null) {
                    // Input that is not a UUID string throws and falls through to the name
                    // lookups.
                    try { targetId = UUID.fromString(input); } catch (IllegalArgumentException ignored) {}
                }

                // 3) Auflösung über BanStorage (zuletzt bekannte Namen)
                if (targetId == null) {
                    targetId = plugin.getBanStorage().findUuidByName(input);
                }

                // 4) Offline-Cache (best effort)
                if (targetId == null) {
                    // Returns null when the server has no cached player under this name, which
                    // leads to the not-found message.
                    OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(input);
                    if (cached != null) targetId = cached.getUniqueId();
                }

                if (targetId == null) {
                    s.sendMessage(mm.deserialize("<red>Spieler/UUID nicht gefunden. Nutze exakten Online-Namen oder eine UUID.</red>"));
                    return true;
                }

                // The shown name prefers the exact online name, then BanStorage's last known name,
                // then the raw input.
                String display = (online != null) ? online.getName()
                        : (plugin.getBanStorage().getLastKnownName(targetId) != null
                            ? plugin.getBanStorage().getLastKnownName(targetId)
                            : input);

                plugin.getBanStorage().pardon(targetId);
                // Saved at once, so the pardon persists without waiting for onDisable.
                plugin.getBanStorage().save();

                s.sendMessage(mm.deserialize(plugin.getConfig()
                        .getString("messages.admin-pardoned", "<green>Sperre für %player% aufgehoben.</green>")
                        .replace("%player%", display)));

                if (plugin.getConfig().getBoolean("discord.enabled", false)
                        && plugin.getConfig().getStringList("discord.send-events").contains("ban-pardoned")) {
                    plugin.getWebhook().sendSimple("ban-pardoned", "Pardon: " + display);
                }
                return true;
            }

            case "ban" -> {
                if (!checkPerm(s)) return true;
                if (args.length < 3) {
                    s.sendMessage(mm.deserialize("<gray>Nutzen: /combatlog ban <player|uuid> <seconds> [reason...]</gray>"));
                    return true;
                }
                String input = args[1];
                long seconds;
                // Any long is accepted here, zero and negatives included; only text that is not a
                // number is rejected.
                try { seconds = Long.parseLong(args[2]); }
                catch (NumberFormatException ex) { s.sendMessage(mm.deserialize("<red>seconds muss eine Zahl sein.</red>")); return true; }

                // Spieler/UUID auflösen (wie oben)
                Player online = Bukkit.getPlayerExact(input);
                UUID targetId = (online != null) ? online.getUniqueId() : null;
                // displayName follows whichever lookup matched, so the message and the stored name
                // show the best name found.
                String displayName = (online != null) ? online.getName() : null;

                if (targetId == null) {
                    // For UUID input, the UUID string itself becomes the display name.
                    try { targetId = UUID.fromString(input); displayName = input; }
                    catch (IllegalArgumentException ignored) {}
                }
                if (targetId == null) {
                    targetId = plugin.getBanStorage().findUuidByName(input);
                    if (targetId != null) displayName = plugin.getBanStorage().getLastKnownName(targetId);
                }
                if (targetId == null) {
                    OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(input);
                    if (cached != null) { targetId = cached.getUniqueId(); displayName = cached.getName(); }
                }
                if (targetId == null) {
                    s.sendMessage(mm.deserialize("<red>Spieler/UUID nicht gefunden. Nutze exakten Online-Namen oder eine UUID.</red>"));
                    return true;
                }

                // The stored length is at least one second: 0 or -5 bans until now + 1000 ms, and
                // 300 until now + 300000 ms, while the kick and chat messages still show the
                // number as typed.
                long until = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
                // Falls back to the raw input when no name is known, for example when the cached
                // player has no name.
                plugin.getBanStorage().setBan(targetId, until, displayName != null ? displayName : input);
                plugin.getBanStorage().save();

                // Wenn online: kicken
                if (online != null) {
                    // Only a target matched by exact online name is kicked; a player who is online
                    // but was matched by UUID or stored name stays connected.
                    online.kick(mm.deserialize("<red>Combat-Ban</red><gray> (" + seconds + "s)</gray>"));
                }

                // The reason is every word after the seconds argument, joined by spaces, with
                // "Admin-Ban" as the default; it appears only in the webhook text.
                String reason = (args.length > 3) ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "Admin-Ban";
                s.sendMessage(mm.deserialize("<green>Sperre gesetzt für </green><white>" +
                        (displayName != null ? displayName : input) + "</white><gray> (" + seconds + "s)</gray>"));

                if (plugin.getConfig().getBoolean("discord.enabled", false)
                        && plugin.getConfig().getStringList("discord.send-events").contains("ban-created")) {
                    plugin.getWebhook().sendSimple("ban-created", "Ban: " + (displayName != null ? displayName : input) + " (" + seconds + "s) – " + reason);
                }
                return true;
            }

            case "info" -> {
                CombatManager m = plugin.getCombatManager();
                if (args.length < 2) {
                    // Without a name, a player sender sees its own status, while the console gets
                    // the usage line.
                    if (s instanceof Player p) {
                        boolean in = m.isInCombat(p.getUniqueId());
                        // Reads 0 for a player not in combat, so the message shows "Rest: 0s".
                        int secs = m.getSecondsLeft(p.getUniqueId());
                        s.sendMessage(mm.deserialize(plugin.getConfig().getString(
                                "messages.info", "<gray>%player%</gray> ist %state% (Rest: %seconds%s).")
                                .replace("%player%", p.getName())
                                .replace("%state%", in ? "<red>IM KAMPF</red>" : "<green>SAFE</green>")
                                .replace("%seconds%", String.valueOf(secs))));
                        return true;
                    }
                    s.sendMessage(mm.deserialize("<gray>Nutzen: /combatlog info <player></gray>"));
                    return true;
                }
                // Only online players can be looked up, again by prefix, so an offline player's
                // remaining time cannot be queried.
                Player t = Bukkit.getPlayer(args[1]);
                if (t == null) { s.sendMessage(mm.deserialize("<red>Spieler nicht online.</red>")); return true; }
                boolean in = m.isInCombat(t.getUniqueId());
                int secs = m.getSecondsLeft(t.getUniqueId());
                s.sendMessage(mm.deserialize(plugin.getConfig().getString(
                        "messages.info", "<gray>%player%</gray> ist %state% (Rest: %seconds%s).")
                        .replace("%player%", t.getName())
                        .replace("%state%", in ? "<red>IM KAMPF</red>" : "<green>SAFE</green>")
                        .replace("%seconds%", String.valueOf(secs))));
                return true;
            }

            default -> {
                s.sendMessage(mm.deserialize("<gray>/combatlog <reload|clear|pardon|ban|info></gray>"));
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] args) {
        // The first argument completes to the five subcommand names.
        if (args.length == 1) {
            return List.of("reload", "clear", "pardon", "ban", "info");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("pardon")) {
            String typed = args[1].toLowerCase(Locale.ROOT);
            // Suggestions come from BanStorage's active bans, filtered by a case-insensitive
            // prefix of what was typed; typing "ab" keeps "Abc" but not "xAb".
            return plugin.getBanStorage().getActiveBanSuggestions().stream()
                    .filter(x -> x.toLowerCase(Locale.ROOT).startsWith(typed))
                    .limit(100) // höchstens 100 Vorschläge
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("ban") || args[0].equalsIgnoreCase("info"))) {
            String typed = args[1].toLowerCase(Locale.ROOT);
            // Online player names for the subcommands that take a player, filtered by a
            // case-insensitive prefix.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(typed))
                    .collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("ban")) {
            // Fixed sample durations in seconds for the ban length argument.
            return List.of("300", "600", "900");
        }
        // An empty list, not null, so Bukkit adds no default player-name completions for other
        // arguments.
        return List.of();
    }
}
