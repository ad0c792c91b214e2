// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
