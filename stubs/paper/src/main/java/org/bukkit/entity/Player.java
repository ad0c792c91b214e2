// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends Entity, OfflinePlayer, CommandSender, ProjectileSource {
    GameMode getGameMode();
    double getHealth();
    void setHealth(double health);
    void kick(Component message);
}
