// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.event;

public abstract class Event {
}
