// Stand-in for Paper's server: loads the plug-ins in plugins/, ticks 20 times a second and between
// ticks takes console lines; what players and the console are sent is printed a line each.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK = 50_000_000L;
    private final File folder;
    private final Consumer<String> out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    /** Everyone who has joined since the start, by lower-case name. */
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private long currentTick;

    /** The console, which has every permission. */
    public final CommandSender console = new CommandSender() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(Component message) { out.accept("[console] " + plain(message)); }
    };

    public StubServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."), System.out::println);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader()));
        }
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime() + TICK; ; next += TICK) {
            server.tick();
            for (String line; (line = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                server.console(line);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml the loader holds; its data folder is plugins/NAME. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    public void enable() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Fehler beim Aktivieren: " + e);
                plugin.setEnabled(false);
            }
        }
    }

    public void stop() {
        // Plug-ins are disabled in load order here; Bukkit disables them in reverse order.
        plugins.forEach(plugin -> plugin.setEnabled(false));
    }

    /** One console line; see the README for the words it takes. */
    public void console(String line) {
        String[] words = line.trim().split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "hit" -> hit(words[1], words[2]);
                case "shoot" -> shoot(words[1], words[2]);
                case "die" -> die(words[1]);
                case "gamemode" -> player(words[1]).gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
                case "perm" -> player(words[1]).permissions.add(words[2]);
                case "as" -> playerCommand(words[1], words[2]);
                case "tab" -> out.accept("[tab] " + String.join(", ", tabComplete(console, line.substring(line.indexOf("tab") + 4))));
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            out.accept("Error: " + e.getMessage());
        }
    }

    /** Logs the player in unless a PlayerLoginEvent refuses it; new players get an offline-mode UUID. */
    public Player join(String name) {
        StubPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StubPlayer(name));
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        callEvent(event);
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out.accept("[" + player.name + " kicked] " + plain(event.kickMessage()));
            return player;
        }
        // Paper also fires a PlayerJoinEvent after login and keeps a player's saved health; here
        // no join event follows and health is reset to 20.
        player.health = 20;
        player.online = true;
        return player;
    }

    public void quit(String name) { quit(player(name)); }

    private void quit(StubPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
    }

    public void hit(String attacker, String victim) {
        // Only the event is fired: unlike Paper, the victim's health is not lowered, even when the
        // event is not cancelled.
        callEvent(new EntityDamageByEntityEvent(player(attacker), player(victim)));
    }

    public void shoot(String shooter, String victim) {
        StubPlayer source = player(shooter);
        Projectile arrow = () -> source;
        callEvent(new EntityDamageByEntityEvent(arrow, player(victim)));
    }

    public void die(String name) { player(name).setHealth(0); }

    /** The player types the line, slash included; unless the event is cancelled the command runs. */
    public void playerCommand(String name, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player(name), line);
        callEvent(event);
        if (!event.isCancelled()) dispatch(event.getPlayer(), event.getMessage().substring(1));
    }

    /** Runs a command line given without its slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of a line; a trailing space begins a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase(Locale.ROOT));
            if (command != null) return command;
        }
        return null;
    }

    /** One tick: runs each task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.due > currentTick) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                out.accept("Error in task: " + e);
            }
        }
    }

    private StubPlayer player(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.online) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Stream<StubPlayer> online() { return players.values().stream().filter(p -> p.online); }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                out.accept("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    @Override public Player getPlayer(UUID uuid) { return online().filter(p -> p.uuid.equals(uuid)).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { return online().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null); }

    /** The exact name first, else the shortest online name that starts with it, case ignored. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        return online().filter(p -> p.name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .min(Comparator.comparingInt(p -> p.name.length())).orElse(null);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return online().toList(); }
    @Override public String getVersion() { return "1.0 (Paper stand-in)"; }
    @Override public String getName() { return "Paper"; }
    /**
     * This is fixed to false, where Paper returns its configured online mode.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Bukkit also registers non-public handler methods
        // declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Registration(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Runs the handlers from LOWEST to MONITOR; once cancelled, ignoreCancelled handlers are skipped. */
    @Override
    public void callEvent(Event event) {
        for (Registration handler : handlers) {
            // Handlers stay registered after a plug-in is disabled and are only skipped, whereas
            // Bukkit unregisters a plug-in's listeners on disable, so there they do not come back
            // when it is enabled again.
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                out.accept("Error in " + handler.method().getName() + ": " + e.getCause());
            }
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }
    /**
     * A negative period repeats every tick here, where Bukkit runs such a task only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, Math.max(1, period)); }

    /**
     * The plug-in argument is dropped, so a disabled plug-in may schedule and its tasks keep
     * running; Bukkit refuses such scheduling with IllegalPluginAccessException and cancels a
     * plug-in's tasks when it is disabled.
     */
    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, period);
        task.due = currentTick + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private volatile long due;
        private volatile boolean cancelled;

        Task(Runnable runnable, long period) {
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private final class StubPlayer implements Player {
        private final Set<String> permissions = new HashSet<>();
        private final String name;
        private final UUID uuid;
        private GameMode gameMode = GameMode.SURVIVAL;
        private double health = 20;
        private boolean online;

        StubPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return online; }
        /**
         * Only names added with the perm console word count; unlike Paper, no operator status or
         * default permissions apply.
         */
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public GameMode getGameMode() { return gameMode; }
        @Override public double getHealth() { return health; }

        @Override
        public void setHealth(double health) {
            // Any value is taken, where Paper throws IllegalArgumentException for health below
            // zero or above the maximum; each call at zero or below fires another
            // PlayerDeathEvent.
            this.health = health;
            if (health > 0) return;
            out.accept("[" + name + " died]");
            callEvent(new PlayerDeathEvent(this));
        }

        /** Disconnects the player, with a PlayerQuitEvent. */
        @Override
        public void kick(Component message) {
            // Unlike Paper, no PlayerKickEvent is fired first, so listeners cannot cancel the
            // kick.
            out.accept("[" + name + " kicked] " + plain(message));
            quit(this);
        }

        @Override public void sendMessage(Component message) { out.accept("[" + name + "] " + plain(message)); }
        @Override public void sendActionBar(Component message) { out.accept("[" + name + " actionbar] " + plain(message)); }
    }
}
