// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
}
