// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods of Paper's Server interface.
 */
public interface Server {
    Player getPlayer(UUID uuid);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Collection<? extends Player> getOnlinePlayers();
    String getVersion();
    String getName();
    boolean getOnlineMode();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
}
