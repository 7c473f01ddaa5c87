/*
 * Runs a shared sleep vote and an optional custom day length on a Bukkit server. Settings come
 * from config.yml through loadSettings, which onEnable and reloadConfiguration call before
 * anything reads them. The GUI and the other managers change settings through the setters, and
 * most of those setters write the new value straight back to disk. Bed events fill playersInBed;
 * once enough players are asleep, scheduleNightSkip queues one delayed skipNight per world, which
 * counts the sleepers again before setting the morning. When time control is on,
 * startTimeControlTask turns off the vanilla daylight cycle in enabled worlds, and a repeating
 * advanceTime moves their clocks at the configured day and night speeds.
 */
package dlr.delarosaplay.unitysleep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Clase principal de UnitySleep: carga la configuración, crea los managers y los conecta con el servidor
 */
public class UnitySleep extends JavaPlugin implements Listener {

    // Managers
    private LanguageManager languageManager;
    private GuiManager guiManager;
    private ClockManager clockManager;

    // Configuración de sueño
    private boolean usePercentage;
    /**
     * Kept within 1-100 by loadSettings; it is the percentage of the world's players that
     * getNeededSleepers asks for.
     */
    private int requiredPercentage;
    /**
     * Seconds between the vote passing and the skip, kept within 1-60 on load and converted to
     * ticks (x20) in scheduleNightSkip.
     */
    private int sleepDelaySeconds;
    /**
     * Insertion-ordered, so getLoadedEnabledWorlds returns worlds in config order and the first
     * loaded one drives syncing in advanceTime.
     */
    private final Set<String> enabledWorlds = new LinkedHashSet<>();

    // Configuración de control de tiempo
    private boolean timeControlEnabled;
    /**
     * Real seconds each 12000-tick phase should last; loaded within 60-3600 and read again on
     * every advanceTime call.
     */
    private int dayDurationSeconds;
    private int nightDurationSeconds;
    /**
     * Ticks between advanceTime runs (1-20); a larger value moves the clock in bigger, less
     * frequent steps at the same overall speed.
     */
    private int transitionSpeed;
    private boolean syncAllWorlds;
    private boolean pauseDuringStorms;
    /**
     * Volatile and never saved, so a pause lasts only until the next restart.
     */
    private volatile boolean timeControlPaused = false;
    /**
     * Held so that startTimeControlTask can cancel the previous timer before starting a new one,
     * keeping at most one timer alive.
     */
    private BukkitTask timeControlTask;
    // Fracción de tick acumulada por mundo, para que cada fase dure su tiempo real exacto
    private final Map<String, Double> tickFractions = new ConcurrentHashMap<>();

    // Jugadores acostados en una cama de un mundo habilitado
    private final Set<UUID> playersInBed = ConcurrentHashMap.newKeySet();
    // Mundos con un salto de noche ya programado
    private final Set<String> pendingSkips = ConcurrentHashMap.newKeySet();

    /**
     * Settings must be loaded before the managers are built and before startTimeControlTask reads
     * enabledWorlds and timeControlEnabled.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so getConfig has every key the
        // loader reads.
        saveDefaultConfig();
        loadSettings();

        languageManager = new LanguageManager(this);
        guiManager = new GuiManager(this);
        clockManager = new ClockManager(this);

        Bukkit.getPluginManager().registerEvents(guiManager, this);
        Bukkit.getPluginManager().registerEvents(this, this);
        startTimeControlTask();

        getLogger().info("UnitySleep v" + getDescription().getVersion() + " activado - Mundos: " + enabledWorlds);
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that runs before onEnable reached the clock manager's
        // creation.
        if (clockManager != null) {
            clockManager.cleanup();
        }
        // Cancels the time-control timer together with any night skips still waiting for their
        // delay.
        Bukkit.getScheduler().cancelTasks(this);
        getLogger().info("UnitySleep desactivado");
    }

    /**
     * Lee los ajustes de config.yml, dentro de sus límites
     */
    private void loadSettings() {
        FileConfiguration config = getConfig();

        usePercentage = config.getBoolean("sleep.use-percentage", true);
        requiredPercentage = clamp(config.getInt("sleep.required-percentage", 50), 1, 100);
        sleepDelaySeconds = clamp(config.getInt("sleep.delay-seconds", 3), 1, 60);
        // Clearing first means a reload also drops worlds that were removed from the file; the set
        // discards duplicate names.
        enabledWorlds.clear();
        enabledWorlds.addAll(config.getStringList("enabled-worlds"));

        timeControlEnabled = config.getBoolean("time-control.enabled", false);
        dayDurationSeconds = clamp(config.getInt("time-control.day-duration-seconds", 600), 60, 3600);
        nightDurationSeconds = clamp(config.getInt("time-control.night-duration-seconds", 600), 60, 3600);
        transitionSpeed = clamp(config.getInt("time-control.transition-speed", 1), 1, 20);
        syncAllWorlds = config.getBoolean("time-control.sync-all-worlds", false);
        pauseDuringStorms = config.getBoolean("time-control.pause-during-storms", false);
    }

    /**
     * Pins value into [min, max]; for example clamp(150, 1, 100) gives 100 and clamp(0, 60, 3600)
     * gives 60.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Guarda un ajuste en config.yml
     */
    private void saveSetting(String path, Object value) {
        // Sets the value in memory and saves config.yml at once, so every setter that calls this
        // persists immediately.
        getConfig().set(path, value);
        saveConfig();
    }

    /**
     * Recarga config.yml, los mensajes y el reloj
     */
    public void reloadConfiguration() {
        // Order matters: the file is re-read first, then the fields, then the managers, and
        // finally the timer is restarted so a new interval or world list takes effect.
        reloadConfig();
        loadSettings();
        languageManager.loadMessages();
        clockManager.reloadConfiguration();
        startTimeControlTask();
        getLogger().info("Configuración recargada");
    }

    /**
     * Console senders are refused. No argument means "gui", and an unknown subcommand returns
     * false so Bukkit prints the usage line.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c[UnitySleep] Este comando es solo para jugadores");
            return true;
        }
        Player player = (Player) sender;
        String subcommand = args.length == 0 ? "gui" : args[0].toLowerCase();

        switch (subcommand) {
            case "gui":
                guiManager.openMainMenu(player);
                return true;

            case "reload":
                if (!isAdmin(player)) return true;
                reloadConfiguration();
                player.sendMessage("§a[UnitySleep] " + languageManager.getMessage(LanguageManager.CONFIG_RELOADED));
                return true;

            case "clock":
                return handleClockCommand(player, args);

            case "debug":
                if (!isAdmin(player)) return true;
                guiManager.debugInfo(player);
                player.sendMessage("§eGUI: §f" + guiManager.getPerformanceStats());
                player.sendMessage("§eReloj: §f" + clockManager.getPerformanceStats());
                player.sendMessage("§eIdioma: §f" + languageManager.getPerformanceStats());
                return true;

            default:
                return false;
        }
    }

    /**
     * Comprueba el permiso de administrador y avisa si falta
     */
    private boolean isAdmin(Player player) {
        if (player.hasPermission("unitysleep.admin")) {
            return true;
        }
        player.sendMessage("§c[UnitySleep] " + languageManager.getNoPermissionMessage());
        return false;
    }

    /**
     * /unitysleep clock: reloj personal; /unitysleep clock on|off: reloj global (solo admin)
     */
    private boolean handleClockCommand(Player player, String[] args) {
        // With a second argument, only "on" or "off" are accepted; anything else returns false
        // (usage). These switch the clock for everyone and need unitysleep.admin.
        if (args.length > 1) {
            if (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off")) {
                return false;
            }
            if (!player.hasPermission("unitysleep.admin")) {
                player.sendMessage("§c[UnitySleep] " + languageManager.getClockAdminOnlyMessage());
                return true;
            }
            boolean enable = args[1].equalsIgnoreCase("on");
            clockManager.setClockEnabled(enable);
            player.sendMessage("§a[UnitySleep] " + (enable ? languageManager.getClockEnabledMessage()
                                                           : languageManager.getClockDisabledMessage()));
            return true;
        }

        // A personal toggle needs both the global clock and personal toggling to be on.
        if (!clockManager.isClockEnabled() || !clockManager.isPersonalToggleAllowed()) {
            player.sendMessage("§c[UnitySleep] " + languageManager.getClockNotAvailableMessage());
            return true;
        }
        clockManager.togglePlayerClock(player.getUniqueId());
        player.sendMessage("§a[UnitySleep] " + (clockManager.isPlayerClockVisible(player.getUniqueId())
                ? languageManager.getClockPersonalEnabledMessage()
                : languageManager.getClockPersonalDisabledMessage()));
        return true;
    }

    // ===== EVENTOS =====

    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent event) {
        // Only beds the server actually let the player into count; refused entries are ignored.
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) return;

        Player player = event.getPlayer();
        World world = player.getWorld();

        // Fuera de los mundos habilitados el sueño sigue siendo vanilla
        if (!enabledWorlds.contains(world.getName())) {
            player.sendMessage("§c[UnitySleep] " + languageManager.getMessage(LanguageManager.WRONG_WORLD));
            return;
        }
        // Under the active night model (see isNight) the bed is refused outright, and the player
        // is never added to playersInBed.
        if (!isNight(world)) {
            event.setCancelled(true);
            player.sendMessage("§c[UnitySleep] " + languageManager.getMessage(LanguageManager.NOT_NIGHT));
            return;
        }

        // Adding is a no-op if the UUID is already present, so repeated entries are not counted
        // twice.
        playersInBed.add(player.getUniqueId());
        broadcast(world, String.format(languageManager.getPlayerSleptMessage(), player.getName()));

        // In one-player mode any single sleeper starts the delayed skip; otherwise the vote needs
        // getNeededSleepers, e.g. 2 of 3 players at 50%.
        if (!usePercentage) {
            broadcast(world, languageManager.getOnePlayerModeMessage());
            scheduleNightSkip(world);
        } else {
            int sleeping = countSleeping(world);
            int needed = getNeededSleepers(world);
            broadcast(world, String.format(languageManager.getSleepingStatusMessage(), sleeping, needed));
            if (sleeping >= needed) {
                scheduleNightSkip(world);
            }
        }
    }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent event) {
        // Removed whatever the world, since the set holds only UUIDs and a stale entry would keep
        // counting if the player stayed in that world.
        playersInBed.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playersInBed.remove(player.getUniqueId());
        clockManager.onPlayerQuit(player);
        guiManager.forceCleanup(player);
    }

    // ===== SALTO DE NOCHE =====

    /**
     * Jugadores necesarios en modo porcentaje: ceil(jugadores del mundo * porcentaje / 100), al menos 1
     */
    private int getNeededSleepers(World world) {
        // The product is an int before dividing by 100.0. Example: 3 players at 50% gives 1.5,
        // rounded up to 2; an empty world still needs 1.
        return Math.max(1, (int) Math.ceil(world.getPlayers().size() * requiredPercentage / 100.0));
    }

    private int countSleeping(World world) {
        // Counts only players now in this world, so bed entries left from other worlds never add
        // to its total.
        return (int) world.getPlayers().stream().filter(p -> playersInBed.contains(p.getUniqueId())).count();
    }

    private void broadcast(World world, String message) {
        for (Player player : world.getPlayers()) {
            player.sendMessage("§a[UnitySleep] " + message);
        }
    }

    private void scheduleNightSkip(World world) {
        // Set.add returns false when a skip is already queued for this world, so extra bed entries
        // during the delay queue nothing more.
        if (!pendingSkips.add(world.getName())) return;
        // The delay is in ticks at 20 per second; the default of 3 seconds waits 60 ticks.
        Bukkit.getScheduler().runTaskLater(this, () -> skipNight(world), sleepDelaySeconds * 20L);
    }

    /**
     * Pasado el retraso: si aún duermen bastantes, amanece (06:00) y se despeja el clima
     */
    private void skipNight(World world) {
        // Cleared before the recount, so a failed attempt lets the next bed entry schedule a new
        // one.
        pendingSkips.remove(world.getName());
        int needed = usePercentage ? getNeededSleepers(world) : 1;
        // Players may have left bed during the delay, so the vote is checked again. One-player
        // mode needs only 1.
        if (countSleeping(world) < needed) {
            broadcast(world, languageManager.getMessage(LanguageManager.INSUFFICIENT_PLAYERS));
            return;
        }

        // With syncing on, every loaded enabled world gets the morning; this includes the sleeping
        // world, since onBedEnter only accepts enabled worlds.
        List<World> worlds = syncAllWorlds ? getLoadedEnabledWorlds() : Collections.singletonList(world);
        for (World target : worlds) {
            // Las 06:00 del reloj: tick 1000 con control de tiempo, tick 0 sin él
            target.setTime(timeControlEnabled ? 1000 : 0);
            target.setStorm(false);
            target.setThundering(false);
            broadcast(target, languageManager.getNightSkippedMessage());
        }
        getLogger().info("Noche saltada en " + worlds.size() + " mundo(s)");
    }

    // ===== CONTROL DE TIEMPO =====

    /**
     * (Re)inicia el control de tiempo: sin ciclo vanilla en los mundos habilitados mientras está activo
     */
    private void startTimeControlTask() {
        // Safe to call repeatedly: the old timer is stopped, then the game rule is set again for
        // every loaded world.
        if (timeControlTask != null) {
            timeControlTask.cancel();
            timeControlTask = null;
        }
        for (World world : Bukkit.getWorlds()) {
            // The rule is false only where time control is on and the world is enabled, so turning
            // control off or removing a world gives its vanilla cycle back.
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, !(timeControlEnabled && enabledWorlds.contains(world.getName())));
        }
        if (timeControlEnabled) {
            // The first run and the period both equal transitionSpeed ticks.
            timeControlTask = Bukkit.getScheduler().runTaskTimer(this, this::advanceTime, transitionSpeed, transitionSpeed);
            getLogger().info("Control de tiempo iniciado - Día: " + dayDurationSeconds + "s, Noche: "
                    + nightDurationSeconds + "s, cada " + transitionSpeed + " ticks");
        }
    }

    /**
     * Cada transitionSpeed ticks: 12000 ticks por fase repartidos en su duración real (día o noche)
     */
    private void advanceTime() {
        if (timeControlPaused) return;

        World first = null;
        for (World world : getLoadedEnabledWorlds()) {
            // A stormy world is skipped before the sync check, so it neither advances nor copies
            // the reference world's time.
            if (pauseDuringStorms && world.hasStorm()) continue;

            // The first world that advances this call becomes the reference, and later worlds copy
            // its time instead of computing their own.
            if (syncAllWorlds && first != null) {
                world.setTime(first.getTime());
                continue;
            }
            int phaseSeconds = isNight(world) ? nightDurationSeconds : dayDurationSeconds;
            // Each call adds 12000 * speed / (seconds * 20) ticks plus the carried fraction. A 600
            // s day at speed 1 gives exactly 1 tick; a 3600 s night at speed 2 gives 1/3, so one
            // whole tick lands every third call.
            double ticks = tickFractions.getOrDefault(world.getName(), 0.0) + 12000.0 * transitionSpeed / (phaseSeconds * 20.0);
            long wholeTicks = (long) ticks;
            // Only the fractional remainder is kept, per world name, so no time is lost to
            // rounding.
            tickFractions.put(world.getName(), ticks - wholeTicks);
            world.setTime(world.getTime() + wholeTicks);
            if (first == null) {
                first = world;
            }
        }
    }

    /**
     * De noche según el modelo en uso: con control de tiempo 18:00-06:00 (ticks 13000-1000), sin él la ventana vanilla
     */
    public boolean isNight(World world) {
        // Under time control each phase is 12000 ticks: day is 1000-12999, and night wraps through
        // 13000-23999 and 0-999. A time of 500 counts as night here but not under the fixed range
        // used without time control.
        long time = world.getTime();
        if (timeControlEnabled) {
            return time >= 13000 || time < 1000;
        }
        return time >= 12541 && time <= 23458;
    }

    /**
     * Fase actual del mundo y tiempo real que le queda
     */
    public String getTimeStatus(String worldName) {
        World world = Bukkit.getWorld(worldName);
        // An unloaded or unknown world returns just its name.
        if (world == null) {
            return worldName;
        }
        long time = world.getTime();
        boolean day = time >= 1000 && time < 13000;
        // Ticks que faltan para acabar la fase; cada fase son 12000 ticks en su duración real
        long ticksLeft = day ? 13000 - time : (25000 - time) % 24000;
        // Scales the remaining ticks to real seconds. At 7000 with a 600 s day: 6000 * 600 / 12000
        // = 300 s. Multiplying in long keeps the product from overflowing.
        int secondsLeft = (int) (ticksLeft * (day ? dayDurationSeconds : nightDurationSeconds) / 12000);
        return String.format(languageManager.getTimeCurrentCycleMessage(),
                languageManager.getTimePhase(day), languageManager.formatDuration(secondsLeft));
    }

    public void forceTimeToDay() {
        // 1000 and 13000 are where day and night begin under the time-control model in isNight.
        setEnabledWorldsTime(1000);
    }

    public void forceTimeToNight() {
        setEnabledWorldsTime(13000);
    }

    private void setEnabledWorldsTime(long time) {
        // Only enabled worlds that are loaded change; any other world keeps its time.
        for (World world : getLoadedEnabledWorlds()) {
            world.setTime(time);
        }
    }

    /**
     * Los mundos habilitados que el servidor tiene cargados, en orden
     */
    private List<World> getLoadedEnabledWorlds() {
        List<World> worlds = new ArrayList<>();
        // Names that are not loaded are skipped silently, so an empty list is possible and callers
        // loop over nothing.
        for (String worldName : enabledWorlds) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                worlds.add(world);
            }
        }
        return worlds;
    }

    // ===== GETTERS Y SETTERS =====

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<UUID> getPlayersInBed() {
        return playersInBed;
    }

    public boolean isUsePercentage() {
        return usePercentage;
    }

    public void setUsePercentage(boolean usePercentage) {
        this.usePercentage = usePercentage;
        saveSetting("sleep.use-percentage", usePercentage);
    }

    public int getRequiredPercentage() {
        return requiredPercentage;
    }

    public void setRequiredPercentage(int requiredPercentage) {
        this.requiredPercentage = requiredPercentage;
        saveSetting("sleep.required-percentage", requiredPercentage);
    }

    public int getSleepDelaySeconds() {
        return sleepDelaySeconds;
    }

    public void setSleepDelaySeconds(int sleepDelaySeconds) {
        this.sleepDelaySeconds = sleepDelaySeconds;
        saveSetting("sleep.delay-seconds", sleepDelaySeconds);
    }

    /**
     * Returns the live set; edits made through it are neither saved nor applied to the game rule,
     * unlike addEnabledWorld and removeEnabledWorld.
     */
    public Set<String> getEnabledWorlds() {
        return enabledWorlds;
    }

    public void addEnabledWorld(String worldName) {
        enabledWorlds.add(worldName);
        // Saved as a list copy in config order; the timer restart then updates the daylight-cycle
        // rule for the changed world.
        saveSetting("enabled-worlds", new ArrayList<>(enabledWorlds));
        startTimeControlTask();
    }

    public void removeEnabledWorld(String worldName) {
        enabledWorlds.remove(worldName);
        saveSetting("enabled-worlds", new ArrayList<>(enabledWorlds));
        startTimeControlTask();
    }

    public boolean isTimeControlEnabled() {
        return timeControlEnabled;
    }

    /**
     * Restarting the timer starts or stops advanceTime and flips the game rule in enabled worlds.
     */
    public void setTimeControlEnabled(boolean timeControlEnabled) {
        this.timeControlEnabled = timeControlEnabled;
        saveSetting("time-control.enabled", timeControlEnabled);
        startTimeControlTask();
    }

    public int getDayDurationSeconds() {
        return dayDurationSeconds;
    }

    /**
     * No restart is needed, since advanceTime reads the duration on every call. The same is true
     * of the night duration, syncing and storm pausing.
     */
    public void setDayDurationSeconds(int dayDurationSeconds) {
        this.dayDurationSeconds = dayDurationSeconds;
        saveSetting("time-control.day-duration-seconds", dayDurationSeconds);
    }

    public int getNightDurationSeconds() {
        return nightDurationSeconds;
    }

    public void setNightDurationSeconds(int nightDurationSeconds) {
        this.nightDurationSeconds = nightDurationSeconds;
        saveSetting("time-control.night-duration-seconds", nightDurationSeconds);
    }

    public int getTransitionSpeed() {
        return transitionSpeed;
    }

    /**
     * The timer period is fixed when scheduled, so a new speed needs a restart.
     */
    public void setTransitionSpeed(int transitionSpeed) {
        this.transitionSpeed = transitionSpeed;
        saveSetting("time-control.transition-speed", transitionSpeed);
        startTimeControlTask();
    }

    public boolean isSyncAllWorlds() {
        return syncAllWorlds;
    }

    public void setSyncAllWorlds(boolean syncAllWorlds) {
        this.syncAllWorlds = syncAllWorlds;
        saveSetting("time-control.sync-all-worlds", syncAllWorlds);
    }

    public boolean isPauseDuringStorms() {
        return pauseDuringStorms;
    }

    public void setPauseDuringStorms(boolean pauseDuringStorms) {
        this.pauseDuringStorms = pauseDuringStorms;
        saveSetting("time-control.pause-during-storms", pauseDuringStorms);
    }

    public boolean isTimeControlPaused() {
        return timeControlPaused;
    }

    /**
     * Checked at the top of advanceTime; not written to config.yml.
     */
    public void setTimeControlPaused(boolean timeControlPaused) {
        this.timeControlPaused = timeControlPaused;
    }
}
