// Stand-in for a Bukkit server (not a real one): three worlds, players driven from a console, plug-ins from plugins/.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"), new World("world_the_end"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private boolean stopped;

    /** A server whose plug-ins are in root/plugins; everything it prints goes to out. */
    public StandInServer(File root, PrintStream out) {
        this.pluginsFolder = new File(root, "plugins");
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    private void print(String line) {
        out.println(line);
        printed.add(line);
    }

    /** Loads each jar, or classes folder with a plugin.yml, in plugins/ and enables it. */
    public void start() {
        pluginsFolder.mkdirs();
        File[] files = pluginsFolder.listFiles();
        // Plug-ins load and enable in file-name order; depend and softdepend in plugin.yml are
        // never read, unlike Bukkit, which orders loading by them.
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().endsWith(".jar") || new File(file, "plugin.yml").isFile()) {
                try {
                    JavaPlugin plugin = JavaPluginLoader.loadPlugin(file, pluginsFolder);
                    if (plugin != null) {
                        pluginManager.addPlugin(plugin);
                        logger.info("Loaded " + plugin.getName() + " v" + plugin.getDescription().getVersion() + " from " + file.getName());
                    }
                } catch (Exception | LinkageError e) {
                    logger.log(Level.SEVERE, "Could not load " + file, e);
                }
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            logger.info("Enabling " + plugin.getName());
            try {
                JavaPluginLoader.enablePlugin(plugin);
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
            }
        }
        logger.info("Done: worlds " + worlds.stream().map(World::getName).collect(Collectors.joining(", ")));
    }

    /** Disables the plug-ins (their tasks and listeners go with them). */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (Plugin plugin : pluginManager.getPlugins()) {
            logger.info("Disabling " + plugin.getName());
            try {
                JavaPluginLoader.disablePlugin(plugin);
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
        logger.info("Server stopped");
    }

    /** Runs one console line and returns what it printed. */
    public List<String> execute(String line) {
        printed.clear();
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> quit(player(a[1]));
                case "goto" -> player(a[1]).setWorld(world(a[2]));
                case "cmd" -> command(player(a[1]), line.substring(line.indexOf('/') + 1));
                case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.LEFT);
                case "drag" -> drag(player(a[1]), Arrays.stream(a, 2, a.length).map(Integer::valueOf).collect(Collectors.toCollection(TreeSet::new)));
                case "close" -> player(a[1]).closeInventory();
                case "inv" -> printView(player(a[1]));
                case "bed" -> bed(player(a[1]));
                case "wake" -> wake(player(a[1]));
                case "weather" -> weather(world(a[1]), a[2]);
                case "time" -> time(world(a[1]), a.length > 2 ? Long.valueOf(a[2]) : null);
                case "tick" -> tick(Integer.parseInt(a[1]));
                case "stop" -> stop();
                case "" -> { }
                default -> print("Unknown console command: " + a[0]);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("Usage error in '" + line.trim() + "': " + e.getMessage());
        }
        flushBossBars();
        return new ArrayList<>(printed);
    }

    public boolean isStopped() {
        return stopped;
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + name);
        }
        return world;
    }

    private void join(String name, boolean op) {
        if (players.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException(name + " is already online");
        }
        players.put(name.toLowerCase(), new Player(name, op, worlds.get(0), this::print));
        logger.info(name + " joined world " + worlds.get(0).getName() + (op ? " (op)" : ""));
    }

    private void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(player.getName().toLowerCase());
        logger.info(player.getName() + " left the game");
    }

    private void command(Player player, String commandLine) {
        if (!pluginManager.dispatchCommand(player, commandLine)) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** An uncancelled click picks the slot's item up onto the cursor (and puts the cursor's down). */
    private void click(Player player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        pluginManager.callEvent(event);
        // Every click type swaps the whole stack with the cursor, whereas a server handles right,
        // shift and other clicks differently.
        if (!event.isCancelled() && view.getInventory(rawSlot) != null) {
            ItemStack taken = view.getItem(rawSlot);
            view.setItem(rawSlot, player.getItemOnCursor());
            player.setItemOnCursor(taken);
        }
    }

    /** An uncancelled drag puts a copy of the cursor's item in each slot. */
    private void drag(Player player, Set<Integer> rawSlots) {
        InventoryView view = player.getOpenInventory();
        InventoryDragEvent event = new InventoryDragEvent(view);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getItemOnCursor() != null) {
            rawSlots.stream().filter(s -> view.getInventory(s) != null)
                    .forEach(s -> view.setItem(s, player.getItemOnCursor().clone()));
            player.setItemOnCursor(null);
        }
    }

    private void printView(Player player) {
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize() + view.getBottomInventory().getSize();
        print("[" + player.getName() + " inv] " + view.getTitle() + " (" + view.getTopInventory().getSize() + " slots)");
        for (int slot = 0; slot < size; slot++) {
            if (view.getItem(slot) != null) {
                print("  " + slot + ": " + view.getItem(slot));
            }
        }
        if (player.getItemOnCursor() != null) {
            print("  cursor: " + player.getItemOnCursor());
        }
    }

    /** Night (12542..23459) or a thunderstorm, as a server allows sleeping. */
    private static boolean canSleep(World world) {
        long time = world.getTime();
        return (time >= 12542 && time <= 23459) || world.isThundering();
    }

    private void bed(Player player) {
        if (player.isSleeping()) {
            throw new IllegalArgumentException(player.getName() + " is already in bed");
        }
        BedEnterResult result = canSleep(player.getWorld()) ? BedEnterResult.OK : BedEnterResult.NOT_POSSIBLE_NOW;
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(player, result);
        pluginManager.callEvent(event);
        if (result != BedEnterResult.OK) {
            player.sendMessage("You can sleep only at night or during thunderstorms");
        } else if (!event.isCancelled()) {
            player.setSleeping(true);
            logger.info(player.getName() + " is sleeping in " + player.getWorld().getName());
        }
    }

    private void wake(Player player) {
        if (player.isSleeping()) {
            player.setSleeping(false);
            pluginManager.callEvent(new PlayerBedLeaveEvent(player));
            logger.info(player.getName() + " left the bed");
        }
    }

    private void weather(World world, String kind) {
        if (!List.of("clear", "rain", "thunder").contains(kind)) {
            throw new IllegalArgumentException("weather is clear, rain or thunder");
        }
        world.setStorm(!kind.equals("clear"));
        world.setThundering(kind.equals("thunder"));
    }

    private void time(World world, Long time) {
        if (time != null) {
            world.setTime(time);
        }
        print(world.getName() + " time " + world.getTime() + " (full " + world.getFullTime() + ")");
    }

    /** Each tick: due tasks, then world time (while the daylight cycle runs), then sleepers woken by day. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) {
            scheduler.mainThreadHeartbeat();
            for (World world : worlds) {
                if (Boolean.TRUE.equals(world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) {
                    world.setFullTime(world.getFullTime() + 1);
                }
            }
            // Sleepers never skip the night here: time moves one tick per tick until day wakes
            // them, whereas a server jumps to morning once enough players sleep.
            new ArrayList<>(players.values()).stream().filter(p -> p.isSleeping() && !canSleep(p.getWorld())).forEach(this::wake);
            flushBossBars();
        }
    }

    private void flushBossBars() {
        bossBars.forEach(BossBar::flush);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot here; Bukkit documents the result as a view of the online players.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public World getWorld(String name) {
        // Names match case-sensitively here, where Bukkit matches world names ignoring case.
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        // Color and style are dropped; only the title is kept.
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted; Bukkit requires a multiple of 9 from 9 to 54 and throws otherwise.
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The console: one command a line from standard input, until stop or the end of input. */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !server.isStopped(); line = in.readLine()) {
            server.execute(line);
        }
        server.stop();
    }
}
