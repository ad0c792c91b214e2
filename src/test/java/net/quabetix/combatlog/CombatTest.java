/*
 * Plays joins, hits, shots, commands, quits and deaths through the stub server, then checks the
 * plugin by the lines it prints, its combat state and bans.yml on disk. Each test gets a fresh
 * server from PluginTest. out holds whole lines, so contains and count match complete messages
 * only. Where an expiry must pass, tests sleep in real time as well as ticking, since ban ends are
 * stored as System.currentTimeMillis values.
 */
package net.quabetix.combatlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Start and stop, tag, action bar, command block, logout, death and login. */
class CombatTest extends PluginTest {

    @Test
    void startWritesFilesAndStopKeepsBansForTheNextStart() throws Exception {
        assertTrue(new File(plugin.getDataFolder(), "config.yml").exists());
        assertTrue(new File(folder, "plugins/bStats/config.yml").exists());
        assertTrue(out.contains("[CombatLog] [bStats] Metrics aktiv (Plugin-ID: 0)"));
        server.console("combatlog info Nobody");
        assertTrue(out.contains("[console] Spieler nicht online."));

        UUID alice = server.join("Alice").getUniqueId();
        server.quit("Alice");
        // A ban stored while Alice is offline must be written out by stop, because bans.yml is
        // read back right after it.
        plugin.getBanStorage().setBan(alice, System.currentTimeMillis() + 60_000, "Alice");
        server.stop();
        assertEquals("Alice", bans().getString("bans." + alice + ".name"));

        // start() builds a new server in the same folder, so the saved ban refuses Alice, with the
        // 60 s set above shown as 1m 0s.
        start();
        assertFalse(server.join("Alice").isOnline());
        assertTrue(out.contains("[Alice kicked] Combat-Logging Sperre aktiv. Warte noch 1m 0s."));
    }

    @Test
    void hitsTagBothOnceAndProjectilesTagTheirShooter() {
        server.join("Alice");
        server.join("Bob");
        server.join("Carol");
        // The return hit must not restart the tag: each player sees the start message exactly
        // once.
        server.hit("Alice", "Bob");
        server.hit("Bob", "Alice");
        assertEquals(1, count("[Alice] Combat gestartet: 15s"));
        assertEquals(1, count("[Bob] Combat gestartet: 15s"));
        // Carol shoots rather than hits, and as the shooter she is tagged.
        server.shoot("Carol", "Bob");
        assertTrue(inCombat("Carol"));
    }

    @Test
    void bypassIgnoredGamemodeAndSelfHitTagNobody() {
        // Only the in-memory config changes, with no reload, yet Carol's creative hit must still
        // be ignored.
        plugin.getConfig().set("ignore-gamemodes", List.of("creative"));
        server.join("Alice");
        server.join("Bob");
        server.join("Carol");
        server.console("perm Alice combatlog.bypass");
        server.console("gamemode Carol CREATIVE");
        server.hit("Alice", "Bob");
        server.hit("Carol", "Bob");
        assertFalse(inCombat("Alice"));
        assertFalse(inCombat("Carol"));
        // Clears Bob in case the hits above tagged him, so the last check covers only the
        // self-shot.
        server.console("combatlog clear Bob");
        server.shoot("Bob", "Bob");
        assertFalse(inCombat("Bob"));
    }

    @Test
    void actionBarCountsDownThenSaysSafeOnce() throws Exception {
        // With a 1 s duration, the bar shows 1s after 20 ticks. After a 1.1 s sleep and 40 more
        // ticks, the safe line must appear exactly once.
        plugin.getConfig().set("combat-duration-seconds", 1);
        aliceHitsBob();
        seconds(1);
        assertTrue(out.contains("[Bob actionbar] Combat: 1s"));
        Thread.sleep(1100);
        seconds(2);
        assertEquals(1, count("[Bob] Du bist nicht mehr im Kampf."));
        assertFalse(inCombat("Bob"));
    }

    @Test
    void listedCommandsAreBlockedInCombatButNotForBypass() {
        aliceHitsBob();
        // Matching ignores case and arguments, and the reply names /spawn. /list is not blocked
        // and reaches the stub server, which does not know it.
        server.playerCommand("Alice", "/Spawn home");
        assertTrue(out.contains("[Alice] Du kannst /spawn im Kampf nicht nutzen (15s verbleibend)."));
        server.playerCommand("Alice", "/list");
        assertTrue(out.contains("[Alice] Unknown command: list"));
        server.console("perm Alice combatlog.bypass");
        server.playerCommand("Alice", "/spawn");
        assertTrue(out.contains("[Alice] Unknown command: spawn"));
    }

    @Test
    void logoutInCombatIsPunishedByLogoutAction() {
        Player bob = server.join("Bob");
        // In each round Alice joins, is hit and quits. The pardon and save at the end keep one
        // round's ban from showing up in the next round's check.
        for (String action : List.of("kill", "temp-ban", "kill-and-ban", "only-log")) {
            plugin.getConfig().set("logout-action", action);
            Player alice = server.join("Alice");
            server.hit("Bob", "Alice");
            server.quit("Alice");
            assertFalse(plugin.getCombatManager().isInCombat(alice.getUniqueId()), action);
            assertEquals(action.contains("kill"), alice.getHealth() == 0, action);
            assertEquals(action.contains("ban"), bans().isSet("bans." + alice.getUniqueId()), action);
            plugin.getBanStorage().pardon(alice.getUniqueId());
            plugin.getBanStorage().save();
        }
        server.join("Alice");
        server.hit("Alice", "Bob");
        server.console("perm Bob combatlog.bypass");
        server.quit("Bob");
        assertEquals(20, bob.getHealth());
    }

    @Test
    void deathEndsCombat() {
        aliceHitsBob();
        server.die("Bob");
        assertFalse(inCombat("Bob"));
        assertTrue(inCombat("Alice"));
    }

    @Test
    void banRefusesLoginWithTimeLeftUntilItRunsOut() throws Exception {
        server.join("Alice");
        server.quit("Alice");
        // 3725 s = 3600 + 120 + 5, shown as 1h 2m 5s.
        server.console("combatlog ban Alice 3725");
        assertFalse(server.join("Alice").isOnline());
        assertTrue(out.contains("[Alice kicked] Combat-Logging Sperre aktiv. Warte noch 1h 2m 5s."));
        // Even a 0-second ban refuses an immediate login. After 1.1 s the login goes through and
        // the entry is gone from bans.yml.
        server.console("combatlog ban Alice 0");
        assertFalse(server.join("Alice").isOnline());
        Thread.sleep(1100);
        assertTrue(server.join("Alice").isOnline());
        assertNull(bans().get("bans." + server.getPlayerExact("Alice").getUniqueId()));
        assertEquals("2m 5s", plugin.getCombatManager().formatDuration(125));
        assertEquals("0s", plugin.getCombatManager().formatDuration(-5));
    }

    @Test
    void bareTimestampUnderUuidCountsAsBan() throws Exception {
        UUID alice = server.join("Alice").getUniqueId();
        server.quit("Alice");
        // A bare timestamp under the UUID, with no until or name keys, must still load as a ban.
        Files.writeString(new File(plugin.getDataFolder(), "bans.yml").toPath(),
                "bans:\n  " + alice + ": " + (System.currentTimeMillis() + 60_000) + "\n");
        plugin.getBanStorage().load();
        assertFalse(server.join("Alice").isOnline());
    }
}
