// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;

    YamlConfigurationOptions(YamlConfiguration config) { this.config = config; }

    /** Written as comment lines at the top of the file on save. */
    public YamlConfigurationOptions header(String header) {
        config.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copy) {
        if (copy) config.defaults.forEach((path, value) -> { if (!config.isSet(path)) config.set(path, value); });
        return this;
    }
}
