// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
