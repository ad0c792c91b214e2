// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
