package net.quabetix.combatlog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stub.StubServer;

/** Starts the stand-in server in a temporary folder with CombatLog loaded from the class path. */
abstract class PluginTest {
    @TempDir
    File folder;
    final List<String> out = new CopyOnWriteArrayList<>();
    StubServer server;
    CombatLog plugin;

    @BeforeEach
    void start() throws Exception {
        server = new StubServer(folder, out::add);
        plugin = (CombatLog) server.load(getClass().getClassLoader());
        server.enable();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Changes config.yml on disk and reloads it as an admin would. */
    void configure(String path, Object value) throws Exception {
        plugin.getConfig().set(path, value);
        plugin.getConfig().save(new File(plugin.getDataFolder(), "config.yml"));
        server.console("combatlog reload");
    }

    /** Alice and Bob join, and Alice hits Bob. */
    void aliceHitsBob() {
        server.join("Alice");
        server.join("Bob");
        server.hit("Alice", "Bob");
    }

    void seconds(int seconds) {
        for (int i = 0; i < seconds * 20; i++) server.tick();
    }

    long count(String line) {
        return out.stream().filter(line::equals).count();
    }

    boolean inCombat(String name) {
        return plugin.getCombatManager().isInCombat(server.getPlayerExact(name).getUniqueId());
    }

    FileConfiguration bans() {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "bans.yml"));
    }
}
