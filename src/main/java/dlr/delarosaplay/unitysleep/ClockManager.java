package dlr.delarosaplay.unitysleep;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Clase optimizada para manejar el reloj en pantalla con mejor rendimiento y caché eficiente
 * 
 * OPTIMIZACIONES IMPLEMENTADAS:
 * - Caché inteligente con expiración automática de datos temporales
 * - Reutilización de objetos Calendar para evitar garbage collection
 * - Batch processing para actualizaciones masivas de jugadores
 * - Boss bar pooling para evitar crear/destruir boss bars constantemente
 */
public class ClockManager {

    // Referencias principales
    private final UnitySleep plugin;
    private BukkitTask unifiedUpdateTask;

    // Configuraciones de visualización
    private boolean clockEnabled = true;
    private String displayMethod = "actionbar";
    private boolean use12Hour = true;
    private boolean showSeconds = true;
    private boolean showDay = false;

    // Configuraciones de formato
    private String prefix = "🕐 ";
    private String suffix = "";
    private String dayColor = "&e";
    private String nightColor = "&9";
    private String accentColor = "&7";

    // Configuraciones de actualización
    private int updateInterval = 20;
    private boolean onlyEnabledWorlds = true;
    private boolean visibleByDefault = true;
    private boolean allowPersonalToggle = true;

    // Configuraciones de BossBar
    private BarColor bossBarColor = BarColor.BLUE;
    private BarStyle bossBarStyle = BarStyle.SOLID;
    private String bossBarTitle = "Tiempo del Servidor";

    // ===== SISTEMAS DE CACHÉ OPTIMIZADOS =====
    
    // Caché principal de tiempo - se reutiliza para todos los jugadores
    private final Map<String, CachedTimeData> worldTimeCache = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastClockDisplay = new ConcurrentHashMap<>();
    private final Map<World, String> lastWorldTimeString = new ConcurrentHashMap<>();
    
    // Momento de la última limpieza de caché y duración del caché
    private long lastCacheCleanup = 0;
    private final long CACHE_DURATION_MS = 1000; // 1 segundo de caché
    
    // Formatters reutilizables para evitar crear nuevos objetos constantemente
    private final SimpleDateFormat dateFormat12 = new SimpleDateFormat("h:mm:ss a");
    private final SimpleDateFormat dateFormat24 = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat dateFormat12NoSeconds = new SimpleDateFormat("h:mm a");
    private final SimpleDateFormat dateFormat24NoSeconds = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat dateFormatDay12 = new SimpleDateFormat("EEE h:mm:ss a");
    private final SimpleDateFormat dateFormatDay24 = new SimpleDateFormat("EEE HH:mm:ss");
    
    // Calendar reutilizable para cálculos de tiempo - evita garbage collection
    private final Calendar reusableCalendar = Calendar.getInstance();
    
    // Pool de BossBars para evitar crear/destruir constantemente
    private final Map<UUID, BossBar> bossBarPool = new ConcurrentHashMap<>();
    private final Set<BossBar> availableBossBars = ConcurrentHashMap.newKeySet();
    
    // Datos de jugadores
    private final Set<UUID> playersWithClockHidden = ConcurrentHashMap.newKeySet();
    // Jugadores que activaron su reloj, que cuentan cuando no es visible por defecto
    private final Set<UUID> playersWithClockShown = ConcurrentHashMap.newKeySet();
    private File playerDataFile;
    private FileConfiguration playerData;
    private volatile boolean pendingSave = false;

    // Constantes de tiempo
    private static final long REAL_DAY_MS = 86400000L;
    private static final Calendar baseCalendar = Calendar.getInstance();
    
    static {
        baseCalendar.set(Calendar.HOUR_OF_DAY, 6);
        baseCalendar.set(Calendar.MINUTE, 0);
        baseCalendar.set(Calendar.SECOND, 0);
        baseCalendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Clase para manejo de caché de tiempo por mundo
     */
    private static class CachedTimeData {
        public final String timeString;
        public final long timestamp;
        public final boolean isDay;
        
        public CachedTimeData(String timeString, boolean isDay) {
            this.timeString = timeString;
            this.timestamp = System.currentTimeMillis();
            this.isDay = isDay;
        }
        
        /**
         * The age is measured from construction. It is expired once it is strictly older than the
         * duration.
         */
        public boolean isExpired(long cacheDuration) {
            return System.currentTimeMillis() - timestamp > cacheDuration;
        }
    }

    /**
     * Constructor optimizado del ClockManager
     */
    public ClockManager(UnitySleep plugin) {
        this.plugin = plugin;
        this.playerDataFile = new File(plugin.getDataFolder(), "clock-players.yml");

        // Configuration is loaded first because the timer reads clockEnabled and updateInterval.
        loadConfiguration();
        loadPlayerData();

        if (clockEnabled) {
            startUnifiedTask();
        }

        plugin.getLogger().info("ClockManager optimizado v2.0 inicializado - Estado: " + (clockEnabled ? "Activado" : "Desactivado"));
    }

    /**
     * Carga la configuración del plugin desde config.yml
     */
    private void loadConfiguration() {
        FileConfiguration config = plugin.getConfig();

        try {
            clockEnabled = config.getBoolean("clock-display.enabled", true);
            // Lowercased here so the display switch and the equals("bossbar") checks match any
            // casing in config.
            displayMethod = config.getString("clock-display.display-method", "actionbar").toLowerCase();

            use12Hour = config.getBoolean("clock-display.format.use-12-hour", true);
            showSeconds = config.getBoolean("clock-display.format.show-seconds", true);
            showDay = config.getBoolean("clock-display.format.show-day", false);

            prefix = config.getString("clock-display.format.prefix", "🕐 ");
            suffix = config.getString("clock-display.format.suffix", "");

            dayColor = config.getString("clock-display.colors.day-color", "&e");
            nightColor = config.getString("clock-display.colors.night-color", "&9");
            accentColor = config.getString("clock-display.colors.accent-color", "&7");

            // At least 10 ticks. The log divides by 20 ticks per second, so the default of 20 is
            // logged as 1.0 seconds.
            updateInterval = Math.max(10, config.getInt("clock-display.update.interval-ticks", 20));
            onlyEnabledWorlds = config.getBoolean("clock-display.update.only-enabled-worlds", true);

            visibleByDefault = config.getBoolean("clock-display.default-settings.visible-by-default", true);
            allowPersonalToggle = config.getBoolean("clock-display.default-settings.allow-personal-toggle", true);

            String colorStr = config.getString("clock-display.bossbar.color", "BLUE").toUpperCase();
            String styleStr = config.getString("clock-display.bossbar.style", "SOLID").toUpperCase();
            bossBarTitle = config.getString("clock-display.bossbar.title", "Tiempo del Servidor");

            // An unknown enum name falls back to the default with a warning instead of aborting
            // the rest of the load.
            try {
                bossBarColor = BarColor.valueOf(colorStr);
            } catch (IllegalArgumentException e) {
                bossBarColor = BarColor.BLUE;
                plugin.getLogger().warning("Color de BossBar inválido: " + colorStr + ". Usando BLUE por defecto.");
            }

            try {
                bossBarStyle = BarStyle.valueOf(styleStr);
            } catch (IllegalArgumentException e) {
                bossBarStyle = BarStyle.SOLID;
                plugin.getLogger().warning("Estilo de BossBar inválido: " + styleStr + ". Usando SOLID por defecto.");
            }

            plugin.getLogger().info("Configuración del reloj optimizado cargada:");
            plugin.getLogger().info("  - Método: " + displayMethod);
            plugin.getLogger().info("  - Formato: " + (use12Hour ? "12h" : "24h") + (showSeconds ? " con segundos" : ""));
            plugin.getLogger().info("  - Actualización: cada " + (updateInterval / 20.0) + " segundos");

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error cargando configuración del reloj", e);
        }
    }

    /**
     * Carga los datos de jugadores
     */
    private void loadPlayerData() {
        if (!playerDataFile.exists()) {
            try {
                playerDataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "No se pudo crear archivo de datos de jugadores del reloj", e);
                return;
            }
        }

        playerData = YamlConfiguration.loadConfiguration(playerDataFile);

        // Invalid UUID strings are skipped with a warning. Valid ones are added to any already in
        // the set.
        loadPlayerSet("hidden-players", playersWithClockHidden);
        loadPlayerSet("shown-players", playersWithClockShown);

        plugin.getLogger().info("Datos de jugadores del reloj cargados: " + playersWithClockHidden.size() + " con reloj oculto");
    }

    /**
     * Añade al conjunto los UUID guardados bajo la clave (una lista ausente no añade nada)
     */
    private void loadPlayerSet(String path, Set<UUID> players) {
        for (String uuidStr : playerData.getStringList(path)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                players.add(uuid);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("UUID inválido en datos de jugadores del reloj: " + uuidStr);
            }
        }
    }

    /**
     * Guarda los datos de jugadores
     */
    private void savePlayerData() {
        // Only one asynchronous save waits to start at a time. A call made while one is waiting
        // returns without scheduling another, since that save reads the set when it starts. Once
        // the plugin is disabled no task can be scheduled, so the save runs at once on the caller.
        if (pendingSave && plugin.isEnabled()) return;
        pendingSave = true;

        Runnable save = () -> {
            synchronized (playerDataFile) {
                // The flag is cleared before the set is read, so a change made during this save
                // schedules another one.
                pendingSave = false;
                try {
                    // The hidden set is written as a string array. loadPlayerData reads it back with
                    // getStringList.
                    playerData.set("hidden-players",
                        playersWithClockHidden.stream()
                            .map(UUID::toString)
                            .toArray(String[]::new));
                    playerData.set("shown-players",
                        playersWithClockShown.stream().map(UUID::toString).toArray(String[]::new));

                    playerData.save(playerDataFile);
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Error guardando datos de jugadores del reloj", e);
                }
            }
        };
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, save);
        } else {
            save.run();
        }
    }

    /**
     * Inicia el task unificado optimizado para todos los mundos
     */
    public void startUnifiedTask() {
        // Cancelling first keeps a restart from running two timers at once.
        if (unifiedUpdateTask != null && !unifiedUpdateTask.isCancelled()) {
            unifiedUpdateTask.cancel();
        }

        if (!clockEnabled) return;

        unifiedUpdateTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    batchUpdateClockForAllWorlds();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Error en task unificado del reloj", e);
                }
            }
        }.runTaskTimer(plugin, 0L, updateInterval);

        plugin.getLogger().info("Task unificado del reloj optimizado iniciado con intervalo de " + updateInterval + " ticks");
    }

    /**
     * Para el task unificado y limpia recursos
     */
    public void stopUnifiedTask() {
        if (unifiedUpdateTask != null && !unifiedUpdateTask.isCancelled()) {
            unifiedUpdateTask.cancel();
            unifiedUpdateTask = null;
        }
        
        // Limpiar cachés y BossBars
        worldTimeCache.clear();
        lastClockDisplay.clear();
        lastWorldTimeString.clear();
        
        // Every bar is removed from all its players before the pool is discarded.
        for (BossBar bossBar : bossBarPool.values()) {
            bossBar.removeAll();
        }
        bossBarPool.clear();
        availableBossBars.clear();
        
        plugin.getLogger().info("Task unificado del reloj detenido y cache limpiado");
    }

    /**
     * MÉTODO OPTIMIZADO: Actualiza el reloj para todos los mundos en batch
     * Evita crear Calendar y SimpleDateFormat constantemente
     */
    private void batchUpdateClockForAllWorlds() {
        long currentTime = System.currentTimeMillis();
        
        // Agrupar jugadores por mundo para batch processing
        Map<World, List<Player>> playersByWorld = new ConcurrentHashMap<>();
        
        // Recolectar jugadores elegibles agrupados por mundo
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (shouldShowClockToPlayer(player)) {
                World world = player.getWorld();
                // Players are grouped so the time string is computed once per world, not once per
                // player.
                playersByWorld.computeIfAbsent(world, k -> new ArrayList<>()).add(player);
            } else if (bossBarPool.containsKey(player.getUniqueId())) {
                // Quien ya no debe ver el reloj (p. ej. pasó a un mundo no habilitado) suelta su boss bar
                onPlayerQuit(player);
            }
        }
        
        // Actualizar cada mundo de forma eficiente
        for (Map.Entry<World, List<Player>> entry : playersByWorld.entrySet()) {
            World world = entry.getKey();
            List<Player> worldPlayers = entry.getValue();
            
            if (worldPlayers.isEmpty()) continue;
            
            // Usar caché inteligente - evitar calcular tiempo si es posible
            String timeString = getCachedTimeString(world, currentTime);
            
            // Batch send para todos los jugadores del mundo
            batchSendTimeToPlayers(worldPlayers, timeString);
        }
        
        // Limpieza periódica de caché expirado
        if (currentTime - lastCacheCleanup > 5000) { // Cada 5 segundos
            cleanExpiredCache(currentTime);
            lastCacheCleanup = currentTime;
        }
    }

    /**
     * Obtiene el tiempo desde caché o lo calcula si es necesario
     * OPTIMIZACIÓN: Reutiliza cálculos entre jugadores del mismo mundo
     */
    private String getCachedTimeString(World world, long currentTime) {
        String worldName = world.getName();
        CachedTimeData cached = worldTimeCache.get(worldName);
        
        // Verificar si el caché es válido
        if (cached != null && !cached.isExpired(CACHE_DURATION_MS)) {
            // También verificar si el cambio día/noche sigue siendo válido
            boolean currentIsDay = !isNight(world);
            if (cached.isDay == currentIsDay) {
                return cached.timeString;
            }
        }
        
        // Calcular nuevo tiempo solo si es necesario
        String timeString = calculateTimeString(world);
        boolean isDay = !isNight(world);
        
        worldTimeCache.put(worldName, new CachedTimeData(timeString, isDay));
        return timeString;
    }
    
    /**
     * Envía el tiempo a múltiples jugadores de forma eficiente
     */
    private void batchSendTimeToPlayers(List<Player> players, String timeString) {
        for (Player player : players) {
            // Verificar si realmente necesita actualización
            String lastSent = lastClockDisplay.get(player.getUniqueId());
            // A boss bar keeps its title, so in bossbar mode a player is sent nothing while the
            // formatted string is unchanged; the action bar and the title fade and are resent on
            // every update. Removing the entry from lastClockDisplay forces the next update to send.
            if (timeString.equals(lastSent) && displayMethod.equals("bossbar")) {
                continue; // Sin cambios, no enviar información duplicada
            }
            
            displayTimeToPlayer(player, timeString);
            lastClockDisplay.put(player.getUniqueId(), timeString);
        }
    }
    
    /**
     * Limpia caché expirado para liberar memoria
     */
    private void cleanExpiredCache(long currentTime) {
        // Limpiar caché de tiempo por mundo
        worldTimeCache.entrySet().removeIf(entry -> entry.getValue().isExpired(CACHE_DURATION_MS * 2));
        
        // Limpiar displays de jugadores que ya no están online
        lastClockDisplay.entrySet().removeIf(entry -> Bukkit.getPlayer(entry.getKey()) == null);
    }

    /**
     * Verifica si un jugador debe ver el reloj
     */
    private boolean shouldShowClockToPlayer(Player player) {
        if (!clockEnabled) return false;
        if (playersWithClockHidden.contains(player.getUniqueId())) return false;
        if (!visibleByDefault && !playersWithClockShown.contains(player.getUniqueId())) return false;
        // The world name must be in the plugin's enabled worlds when onlyEnabledWorlds is set.
        if (onlyEnabledWorlds && !plugin.getEnabledWorlds().contains(player.getWorld().getName())) return false;
        return true;
    }

    /**
     * Calcula la representación de tiempo para un mundo
     */
    private String calculateTimeString(World world) {
        String timeStr;
        String currentColor;

        if (plugin.isTimeControlEnabled()) {
            timeStr = calculateCustomTime(world);
            boolean isDay = !isNight(world);
            currentColor = isDay ? dayColor : nightColor;
        } else {
            timeStr = calculateVanillaTime(world);
            boolean isDay = !isNight(world);
            currentColor = isDay ? dayColor : nightColor;
        }

        StringBuilder finalTime = new StringBuilder(64);

        if (!prefix.isEmpty()) {
            finalTime.append(ChatColor.translateAlternateColorCodes('&', accentColor))
                     .append(prefix);
        }

        finalTime.append(ChatColor.translateAlternateColorCodes('&', currentColor))
                 .append(timeStr);

        if (!suffix.isEmpty()) {
            finalTime.append(ChatColor.translateAlternateColorCodes('&', accentColor))
                     .append(suffix);
        }

        return finalTime.toString();
    }

    /**
     * OPTIMIZADO: Calcula hora personalizada usando Calendar reutilizable
     */
    private String calculateCustomTime(World world) {
        // Without time control this falls back to the vanilla tick mapping.
        if (!plugin.isTimeControlEnabled()) {
            return calculateVanillaTime(world);
        }

        boolean isDay = !isNight(world);
        int dayDuration = plugin.getDayDurationSeconds();
        int nightDuration = plugin.getNightDurationSeconds();
        double speedMultiplier;

        if (isDay) {
            // The speed is 12 in-game hours divided by the configured real duration. A 600 s day
            // gives 43200 / 600 = 72.
            speedMultiplier = (12.0 * 3600) / dayDuration;
        } else {
            speedMultiplier = (12.0 * 3600) / nightDuration;
        }

        long currentTime = System.currentTimeMillis();
        long mcTime = world.getTime();

        // OPTIMIZACIÓN: Usar Calendar sincronizado para la reutilización entre jugadores
        synchronized (reusableCalendar) {
            if (isDay) {
                // The day maps ticks 1000 to 13000 onto 06:00 to 18:00, clamped at both ends. For
                // example, tick 7000 gives (7000 - 1000) / 12000 = 0.5, which is 360 minutes, so
                // 12:00.
                double dayProgress = Math.max(0, Math.min(1, (mcTime - 1000) / 12000.0));
                int totalMinutes = (int)(dayProgress * 12 * 60);
                // Only hour, minute and second are ever set. The weekday shown with showDay
                // therefore comes from the date the calendar already held.
                reusableCalendar.set(Calendar.HOUR_OF_DAY, 6 + totalMinutes / 60);
                reusableCalendar.set(Calendar.MINUTE, totalMinutes % 60);
            } else {
                // The night maps ticks 13000 onward across 11000 ticks onto 18:00 to 06:00. Tick
                // 18500 gives 5500 / 11000 = 0.5, which is 360 minutes, so hour 24, wrapped to
                // 00:00.
                double nightProgress;
                if (mcTime >= 13000) {
                    nightProgress = (mcTime - 13000) / 11000.0;
                } else {
                    // A night tick below 13000 is counted past the day boundary by adding 24000.
                    // Tick 500 gives 11500 / 11000, which clamps to 1, so 06:00.
                    nightProgress = (mcTime + 24000 - 13000) / 11000.0;
                }
                nightProgress = Math.max(0, Math.min(1, nightProgress));
                int totalMinutes = (int)(nightProgress * 12 * 60);
                int hour = 18 + totalMinutes / 60;
                if (hour >= 24) hour -= 24;
                reusableCalendar.set(Calendar.HOUR_OF_DAY, hour);
                reusableCalendar.set(Calendar.MINUTE, totalMinutes % 60);
            }

            if (showSeconds) {
                // In this mode the seconds come from the wall clock, not from world ticks. With
                // speed 72 and wall second 5, (5 * 72) % 60 = 0.
                long currentSecond = (currentTime / 1000) % 60;
                double adjustedSecond = (currentSecond * speedMultiplier) % 60;
                reusableCalendar.set(Calendar.SECOND, (int)adjustedSecond);
            } else {
                reusableCalendar.set(Calendar.SECOND, 0);
            }
            
            return formatTime(reusableCalendar);
        }
    }

    /**
     * OPTIMIZADO: Calcula hora vanilla
     */
    private String calculateVanillaTime(World world) {
        long mcTime = world.getTime();
        // Tick 0 is 06:00 and each 1000 ticks is one hour. Tick 18000 reaches 24.0 and wraps to
        // 00:00.
        double totalHours = (mcTime / 1000.0) + 6.0;

        if (totalHours >= 24.0) {
            totalHours -= 24.0;
        }

        int hours = (int)totalHours;
        int minutes = (int)((totalHours - hours) * 60.0);

        synchronized (reusableCalendar) {
            reusableCalendar.set(Calendar.HOUR_OF_DAY, hours);
            reusableCalendar.set(Calendar.MINUTE, minutes);
            
            if (showSeconds) {
                // The seconds are what is left of the fractional hour after whole minutes. For
                // example, tick 1025 gives 7.025 h, so 7, 1 and (1.5 - 1) * 60 = 30, which is
                // 07:01:30.
                double secondProgress = ((totalHours - hours) * 60.0 - minutes) * 60.0;
                reusableCalendar.set(Calendar.SECOND, (int)secondProgress);
            } else {
                reusableCalendar.set(Calendar.SECOND, 0);
            }
            
            return formatTime(reusableCalendar);
        }
    }

    /**
     * OPTIMIZADO: Formatea el tiempo usando SimpleDateFormat reutilizables
     */
    private String formatTime(Calendar cal) {
        // The patterns with the weekday always include seconds; without it, showSeconds picks a
        // pattern with or without them.
        SimpleDateFormat formatter;
        
        if (use12Hour) {
            formatter = showDay ? dateFormatDay12 : (showSeconds ? dateFormat12 : dateFormat12NoSeconds);
        } else {
            formatter = showDay ? dateFormatDay24 : (showSeconds ? dateFormat24 : dateFormat24NoSeconds);
        }

        return formatter.format(cal.getTime());
    }

    /**
     * Muestra el tiempo a un jugador usando el método configurado
     */
    private void displayTimeToPlayer(Player player, String timeString) {
        switch (displayMethod.toLowerCase()) {
            case "actionbar":
                try {
                    // If the Spigot action bar call throws, the time is sent as a chat message
                    // instead.
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(timeString));
                } catch (Exception e) {
                    player.sendMessage(timeString);
                }
                break;

            case "bossbar":
                displayOptimizedBossBar(player, timeString);
                break;

            case "title":
                // The title stays 5 ticks longer than the update interval and has no fades. It is
                // replaced by the next update before it disappears.
                player.sendTitle("", timeString, 0, updateInterval + 5, 0);
                break;

            // Unknown methods behave like actionbar.
            default:
                try {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(timeString));
                } catch (Exception e) {
                    player.sendMessage(timeString);
                }
                break;
        }
    }

    /**
     * OPTIMIZADO: Boss bar con pooling para evitar crear/destruir constantemente
     */
    private void displayOptimizedBossBar(Player player, String timeString) {
        UUID playerId = player.getUniqueId();

        BossBar playerBossBar = bossBarPool.get(playerId);

        if (playerBossBar == null) {
            // Intentar reutilizar una boss bar existente
            playerBossBar = getOrCreateBossBar();
            // A player gets one bar for life in the pool. Later updates only change its title and
            // progress.
            playerBossBar.addPlayer(player);
            bossBarPool.put(playerId, playerBossBar);
        }

        // Actualizar título
        playerBossBar.setTitle(timeString);

        // Actualizar progreso basado en el tiempo del mundo
        World world = player.getWorld();
        long mcTime = world.getTime();
        // Progress is the fraction of the 24000-tick day. Tick 6000 gives 0.25.
        double progress = (mcTime % 24000) / 24000.0;

        playerBossBar.setProgress(Math.max(0, Math.min(1, progress)));
    }
    
    /**
     * Obtiene una boss bar del pool o crea una nueva
     */
    private BossBar getOrCreateBossBar() {
        // Any free bar is taken. Its stale title is overwritten by setTitle on the next display.
        if (!availableBossBars.isEmpty()) {
            BossBar bossBar = availableBossBars.iterator().next();
            availableBossBars.remove(bossBar);
            return bossBar;
        }
        
        // New bars start with the configured title, which is replaced by the time on first
        // display.
        return Bukkit.createBossBar(
            ChatColor.translateAlternateColorCodes('&', bossBarTitle),
            bossBarColor,
            bossBarStyle
        );
    }

    /**
     * Método isNight compatible con UnitySleep
     */
    private boolean isNight(World world) {
        // UnitySleep decides for both models: with time control 18:00 to 06:00, without it ticks
        // 12541 to 23458 inclusive.
        return plugin.isNight(world);
    }

    // ===== MÉTODOS PÚBLICOS DE CONTROL =====

    public boolean isClockEnabled() {
        return clockEnabled;
    }

    public void setClockEnabled(boolean enabled) {
        // The call is a no-op if nothing changes. Otherwise the new value is written to config.yml
        // before the timer is started or stopped.
        if (clockEnabled == enabled) return;

        clockEnabled = enabled;
        plugin.getConfig().set("clock-display.enabled", enabled);
        plugin.saveConfig();

        if (enabled) {
            startUnifiedTask();
            plugin.getLogger().info("Reloj en pantalla optimizado activado");
        } else {
            stopUnifiedTask();
            plugin.getLogger().info("Reloj en pantalla desactivado");
        }
    }

    public boolean isPlayerClockVisible(UUID playerUuid) {
        // If personal toggling is off or the clock is disabled, the global state is returned. The
        // hidden set is not consulted in that case.
        if (!allowPersonalToggle || !clockEnabled) {
            return clockEnabled;
        }
        
        if (playersWithClockHidden.contains(playerUuid)) {
            return false;
        }
        
        // The update task checks the hidden set and this default the same way.
        return visibleByDefault || playersWithClockShown.contains(playerUuid);
    }

    public void setPlayerClockVisible(UUID playerUuid, boolean visible) {
        if (!allowPersonalToggle) return;
        
        // Both sets are always updated (hence | and not ||); a save is scheduled only when one of
        // them actually changed.
        if (visible) {
            if (playersWithClockHidden.remove(playerUuid) | playersWithClockShown.add(playerUuid)) {
                savePlayerData();
            }
        } else {
            if (playersWithClockHidden.add(playerUuid) | playersWithClockShown.remove(playerUuid)) {
                savePlayerData();

                // The last display is dropped so that showing the clock again resends at once.
                lastClockDisplay.remove(playerUuid);

                Player player = Bukkit.getPlayer(playerUuid);
                // The player's boss bar is detached and returned to the free set for reuse.
                if (player != null && displayMethod.equals("bossbar")) {
                    BossBar bossBar = bossBarPool.remove(playerUuid);
                    if (bossBar != null) {
                        bossBar.removePlayer(player);
                        availableBossBars.add(bossBar);
                    }
                }
            }
        }
    }

    public void togglePlayerClock(UUID playerUuid) {
        boolean currentlyVisible = isPlayerClockVisible(playerUuid);
        setPlayerClockVisible(playerUuid, !currentlyVisible);
    }

    public boolean isPersonalToggleAllowed() {
        return allowPersonalToggle;
    }

    public String getDisplayMethod() {
        return displayMethod;
    }

    public void reloadConfiguration() {
        // Stopping clears caches and boss bars, so all players receive fresh output after the
        // restart.
        stopUnifiedTask();
        worldTimeCache.clear();
        lastClockDisplay.clear();
        lastWorldTimeString.clear();
        loadConfiguration();
        loadPlayerData();
        // The timer restarts only if the reloaded config leaves the clock enabled.
        if (clockEnabled) {
            startUnifiedTask();
        }
        plugin.getLogger().info("Configuración del reloj optimizado recargada");
    }

    /**
     * OPTIMIZADO: Cleanup que libera todos los recursos
     */
    public void cleanup() {
        stopUnifiedTask();
        savePlayerData();
        playersWithClockHidden.clear();
        worldTimeCache.clear();
        lastClockDisplay.clear();
        lastWorldTimeString.clear();
        
        for (BossBar bossBar : bossBarPool.values()) {
            bossBar.removeAll();
        }
        bossBarPool.clear();
        availableBossBars.clear();
        
        plugin.getLogger().info("ClockManager optimizado limpiado correctamente");
    }

    /**
     * OPTIMIZADO: Cuando un jugador sale, limpiar recursos específicos
     */
    public void onPlayerQuit(Player player) {
        UUID playerId = player.getUniqueId();
        lastClockDisplay.remove(playerId);

        // Boss bars are returned to the free set only in bossbar mode.
        if (displayMethod.equals("bossbar")) {
            BossBar bossBar = bossBarPool.remove(playerId);
            if (bossBar != null) {
                bossBar.removePlayer(player);
                availableBossBars.add(bossBar);
            }
        }
    }

    /**
     * Estadísticas de rendimiento del reloj
     */
    public Map<String, Object> getPerformanceStats() {
        Map<String, Object> stats = new ConcurrentHashMap<>();
        stats.put("cache_size", worldTimeCache.size());
        stats.put("player_displays_cached", lastClockDisplay.size());
        stats.put("bossbar_pool_size", bossBarPool.size());
        stats.put("available_bossbars", availableBossBars.size());
        stats.put("update_interval_ticks", updateInterval);
        stats.put("cache_duration_ms", CACHE_DURATION_MS);
        return stats;
    }
}
