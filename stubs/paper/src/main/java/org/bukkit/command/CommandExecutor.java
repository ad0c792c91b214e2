// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
