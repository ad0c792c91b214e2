// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String permission);
    String getName();
}
