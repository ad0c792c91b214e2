// Stand-in for Paper's API, written for CombatLog and bStats.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    /**
     * Only two of Paper's five login results exist in this stub.
     */
    public enum Result { ALLOWED, KICK_OTHER }

    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public PlayerLoginEvent(Player player) { super(player); }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getResult() { return result; }
    public Component kickMessage() { return kickMessage; }
}
