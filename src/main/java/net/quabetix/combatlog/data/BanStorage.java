/*
 * Keeps temporary combat-log bans in bans.yml in the plugin data folder, keyed by player UUID
 * under the bans section, each entry holding an until time in epoch millis and optionally a name.
 * load must run first, because it creates the file and the in-memory configuration that every
 * other method reads. setBan and pardon change memory only, so nothing reaches disk until save is
 * called.
 */
package net.quabetix.combatlog.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.quabetix.combatlog.CombatLog;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BanStorage {
    private final CombatLog plugin;
    private File file;
    private FileConfiguration cfg;

    public BanStorage(CombatLog plugin) {
        this.plugin = plugin;
    }

    public void load() {
        file = new File(plugin.getDataFolder(), "bans.yml");
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException ignored) {}
        }
        cfg = YamlConfiguration.loadConfiguration(file);
        // Creating and saving the empty bans section right away means the lookups below find it
        // even in a fresh file.
        if (!cfg.isConfigurationSection("bans")) {
            cfg.createSection("bans");
        }
        save();
    }

    public void save() {
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save bans.yml: " + e.getMessage());
        }
    }

    // Name is optional and only stored when present
    public void setBan(UUID uuid, long untilEpochMillis, String name) {
        // A null or blank name keeps any name stored earlier, while until is always overwritten.
        String base = "bans." + uuid;
        cfg.set(base + ".until", untilEpochMillis);
        if (name != null && !name.isBlank()) {
            cfg.set(base + ".name", name);
        }
    }

    public void setBan(UUID uuid, long untilEpochMillis) {
        setBan(uuid, untilEpochMillis, null);
    }

    public boolean isBanned(UUID uuid) {
        long now = System.currentTimeMillis();
        long until = getUntil(uuid);
        // Strictly greater, so a ban ending exactly now, or a missing entry (until 0), is not
        // active.
        return until > now;
    }

    public long getMillisLeft(UUID uuid) {
        long now = System.currentTimeMillis();
        long until = getUntil(uuid);
        return Math.max(0, until - now);
    }

    public void pardon(UUID uuid) {
        cfg.set("bans." + uuid, null);
    }

    // True while an entry, active or run out, is stored for the uuid
    public boolean hasEntry(UUID uuid) {
        return cfg.isSet("bans." + uuid);
    }

    public String getLastKnownName(UUID uuid) {
        return cfg.getString("bans." + uuid + ".name", null);
    }

    public UUID findUuidByName(String name) {
        ConfigurationSection sec = cfg.getConfigurationSection("bans");
        if (sec == null) return null;
        for (String k : sec.getKeys(false)) {
            String n = cfg.getString("bans." + k + ".name", null);
            // Case-insensitive, and the first matching key in section order wins.
            if (n != null && n.equalsIgnoreCase(name)) {
                try { return UUID.fromString(k); } catch (IllegalArgumentException ignored) {}
            }
        }
        return null;
    }

    public List<String> getActiveBanSuggestions() {
        ConfigurationSection sec = cfg.getConfigurationSection("bans");
        if (sec == null) return List.of();
        long now = System.currentTimeMillis();
        // LinkedHashSet drops duplicate names and keeps insertion order, so an active entry named
        // Steve adds Steve and then its UUID string.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String k : sec.getKeys(false)) {
            UUID uuid;
            try { uuid = UUID.fromString(k); } catch (IllegalArgumentException ex) { continue; }
            long until = getUntil(uuid);
            if (until > now) {
                String name = cfg.getString("bans." + k + ".name", null);
                if (name != null && !name.isBlank()) out.add(name);
                out.add(k);
            }
        }
        return new ArrayList<>(out);
    }

    // Supports both a plain timestamp and a section with an "until" entry
    private long getUntil(UUID uuid) {
        Object v = cfg.get("bans." + uuid);
        if (v instanceof Number num) {
            // A plain number stored at the UUID key is itself the until time; otherwise the until
            // child is read, and 0 means no entry.
            return num.longValue();
        }
        return cfg.getLong("bans." + uuid + ".until", 0L);
    }
}
