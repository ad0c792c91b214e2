/*
 * Runs /combatlog subcommands from the console and as a player through the stub server, then
 * checks reply lines, combat state, bans.yml and tab completions. The console passes every
 * permission check these tests reach, while Alice without a permission is refused. Since out holds
 * whole lines, contains and count only match complete replies.
 */
package net.quabetix.combatlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** /combatlog reload, clear, pardon, ban, info, its answers and tab completion. */
class CommandTest extends PluginTest {

    @Test
    void reloadAppliesChangedConfig() throws Exception {
        // configure saves the file before reloading, so 42 must reach the combat manager through
        // the reloaded file.
        configure("combat-duration-seconds", 42);
        assertTrue(out.contains("[console] Reloaded."));
        assertEquals(42, plugin.getCombatManager().getCombatSeconds());
    }

    @Test
    void clearEndsCombatByNamePrefix() {
        aliceHitsBob();
        // The lowercase prefix ali finds Alice, and the reply names the full player.
        server.console("combatlog clear ali");
        assertTrue(out.contains("[console] Combat für Alice zurückgesetzt."));
        assertFalse(inCombat("Alice"));
    }

    @Test
    void pardonByStoredNameOrUuidAnswersWithStoredName() {
        UUID bob = server.join("Bob").getUniqueId();
        server.quit("Bob");
        // Bob is offline, so each round bans him again and then pardons him by lowercase name or
        // by UUID string.
        for (String input : List.of("bob", bob.toString())) {
            server.console("combatlog ban Bob 300");
            server.console("combatlog pardon " + input);
            assertNull(bans().get("bans." + bob), input);
        }
        // Both replies show the name stored with the ban, never the typed input.
        assertEquals(2, count("[console] Sperre für Bob aufgehoben."));
    }

    @Test
    void banStoresAndKicksOnlinePlayerOrStoresUuid() {
        UUID alice = server.join("Alice").getUniqueId();
        server.console("combatlog ban Alice 300 Spawnkill");
        // The expected kick line is exactly Combat-Ban (300s), without the reason Spawnkill.
        assertTrue(out.contains("[Alice kicked] Combat-Ban (300s)"));
        assertFalse(server.getOfflinePlayerIfCached("Alice").isOnline());
        assertEquals("Alice", bans().getString("bans." + alice + ".name"));
        UUID other = UUID.randomUUID();
        // A UUID of a player never seen is banned too, with until set in the future.
        server.console("combatlog ban " + other + " 300");
        assertTrue(bans().getLong("bans." + other + ".until", 0) > System.currentTimeMillis());
    }

    @Test
    void infoShowsOwnOrAnotherPlayersState() {
        aliceHitsBob();
        server.playerCommand("Alice", "/combatlog info");
        assertTrue(out.contains("[Alice] Alice ist IM KAMPF (Rest: 15s)."));
        server.console("combatlog clear Bob");
        server.console("combatlog info Bob");
        assertTrue(out.contains("[console] Bob ist SAFE (Rest: 0s)."));
    }

    @Test
    void helpUsageAndPermissionAnswers() {
        server.join("Alice");
        for (String line : List.of("combatlog", "combatlog foo", "combatlog clear", "combatlog ban Alice soon",
                "combatlog pardon Nobody", "combatlog info")) {
            server.console(line);
        }
        server.playerCommand("Alice", "/combatlog reload");
        // These are compared in order as the last seven lines. A bare combatlog and an unknown
        // subcommand give two different usage lines. A non-numeric length and an unknown name each
        // get their own error, and Alice is refused reload.
        assertEquals(List.of(
                "[console] /combatlog <reload|clear|pardon|ban|info> ...",
                "[console] /combatlog <reload|clear|pardon|ban|info>",
                "[console] Nutzen: /combatlog clear <player>",
                "[console] seconds muss eine Zahl sein.",
                "[console] Spieler/UUID nicht gefunden. Nutze exakten Online-Namen oder eine UUID.",
                "[console] Nutzen: /combatlog info <player>",
                "[Alice] Keine Berechtigung."), out.subList(out.size() - 7, out.size()));
    }

    @Test
    void tabCompletesSubcommandsBansNamesAndLengths() {
        server.join("Alice");
        server.join("Albert");
        server.join("Bob");
        server.quit("Bob");
        server.console("combatlog ban Bob 300");
        assertEquals(List.of("reload", "clear", "pardon", "ban", "info"), server.tabComplete(server.console, "combatlog "));
        // pardon completes from banned names even though Bob is offline. clear matches online
        // names case-insensitively, kept in join order rather than sorted.
        assertEquals(List.of("Bob"), server.tabComplete(server.console, "combatlog pardon B"));
        assertEquals(List.of("Alice", "Albert"), server.tabComplete(server.console, "combatlog clear al"));
        assertEquals(List.of("300", "600", "900"), server.tabComplete(server.console, "combatlog ban Alice "));
        assertEquals(List.of(), server.tabComplete(server.console, "combatlog info Alice "));
    }
}
