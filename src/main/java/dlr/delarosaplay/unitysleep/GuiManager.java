/*
 * Builds and runs chest-style admin menus for the sleep plugin: a main panel, a world list, a
 * statistics page and a time-control page, each filled with gray glass and labelled items in
 * Spanish or English according to the language manager. Each open method first calls forceCleanup,
 * takes a per-player pooled inventory, fills it and records the player's UUID with the menu type
 * in a shared map. The click listener identifies its own menus mainly by the custom holder and
 * cancels the click. It then routes plain and shift clicks on the top inventory to a per-menu
 * handler, which changes plugin settings and redraws only the affected slots. Most items come from
 * a keyed cache that hands out clones, and forceCleanup drops the player's record on every open,
 * on close and after a handler error.
 */
package dlr.delarosaplay.unitysleep;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * As a Listener, its annotated methods receive click, drag and close events once the instance is
 * registered; the maps below are the state those handlers and the open methods share.
 */
public class GuiManager implements Listener {
    
    /**
     * Source of every setting shown or changed here, of the language manager, of the logger and of
     * the scheduler owner used in the drag handler.
     */
    private final UnitySleep plugin;
    /**
     * One entry per player UUID, holding the menu type and inventory last registered for that
     * player; put replaces any older entry, so a player has at most one. Open methods and handlers
     * write it, forceCleanup removes it, and the click fallback, the drag and close checks,
     * debugInfo and getPerformanceStats read it.
     */
    private final Map<UUID, GuiData> activeGuis = new ConcurrentHashMap<>();
    
    // Cache para items usados frecuentemente (optimización de rendimiento)
    private final Map<String, ItemStack> itemCache = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first createAndCacheItem call sees an elapsed time far above the
     * interval and runs the size check at once; the constructor's preload makes that first call.
     * itemCache above stores template stacks by key, and callers receive clones of them.
     */
    private volatile long lastCacheCleanup = 0;
    /**
     * Compared in milliseconds against System.currentTimeMillis; it only limits how often
     * cleanItemCache is consulted, and that method decides whether anything is actually cleared.
     */
    private final long CACHE_CLEANUP_INTERVAL = 300000; // 5 minutos
    
    // Pool de inventarios reutilizables (optimización de memoria)
    private final Map<String, Inventory> inventoryPool = new ConcurrentHashMap<>();
    
    // IDs de los menús
    private static final String MAIN_MENU_ID = "MAIN_MENU";
    /**
     * These IDs are stored in both the holder and GuiData, matched as case labels in the click
     * dispatcher and used as keys of guis_by_type, so each value must stay distinct.
     */
    private static final String WORLDS_MENU_ID = "WORLDS_MENU";
    private static final String STATS_MENU_ID = "STATS_MENU";
    private static final String TIME_CONTROL_MENU_ID = "TIME_CONTROL_MENU";
    
    /**
     * Preloading in the constructor fills the glass template and sets the cleanup timestamp before
     * any menu is opened.
     */
    public GuiManager(UnitySleep plugin) {
        this.plugin = plugin;
        
        // Pre-cargar items comunes para mejor rendimiento
        preloadCommonItems();
        
        plugin.getLogger().info("§a[GUI] GuiManager v5.0 Optimizado Multi-idioma con Control de Tiempo inicializado");
    }
    
    /**
     * Pre-carga items comunes en cache para mejor rendimiento
     */
    private void preloadCommonItems() {
        // Items decorativos
        createAndCacheItem("glass", Material.GRAY_STAINED_GLASS_PANE, " ", null);
        createAndCacheItem("beacon", Material.BEACON, "", null);
        createAndCacheItem("arrow", Material.ARROW, "", null);
        createAndCacheItem("barrier", Material.BARRIER, "", null);
        
        plugin.getLogger().info("§a[GUI] Items comunes pre-cargados en cache");
    }
    
    /**
     * Crea y cachea un item para reutilización
     */
    private ItemStack createAndCacheItem(String cacheKey, Material material, String name, List<String> lore) {
        // Limpiar cache periódicamente
        long currentTime = System.currentTimeMillis();
        // Example with the 300000 interval: a last stamp of 1,000,000 and a call at 1,200,000
        // gives 200,000, so no check runs; a call at 1,400,001 gives 400,001, so cleanItemCache
        // runs and the stamp moves to 1,400,001, whether or not anything was cleared.
        if (currentTime - lastCacheCleanup > CACHE_CLEANUP_INTERVAL) {
            // cleanItemCache may call preloadCommonItems, which re-enters this method before the
            // stamp on the next line is written; that inner call runs the check again but finds
            // the cache just emptied, at or below 50 entries, so it does not clear again and the
            // nesting stops after one level.
            cleanItemCache();
            lastCacheCleanup = currentTime;
        }
        
        // A hit returns a clone, so a caller that places the stack in a slot or later edits it
        // works on its own copy and leaves the stored template as it was.
        ItemStack cached = itemCache.get(cacheKey);
        if (cached != null) {
            return cached.clone(); // Clonar para evitar modificaciones problemáticas
        }
        
        // On a miss the new item goes to the caller and a clone goes into the map, so the two are
        // again separate objects. Keys below encode state such as language, value or flag, so each
        // distinct state adds an entry; stepping the percentage from 50 to 100 in fives adds up to
        // eleven percentage keys per language.
        ItemStack item = createItem(material, name, lore);
        itemCache.put(cacheKey, item.clone());
        return item;
    }
    
    /**
     * Limpia el cache de items para liberar memoria
     */
    private void cleanItemCache() {
        // The whole map is cleared only when it holds more than 50 entries at the moment the
        // interval has passed; at 50 or fewer it is kept and only the timestamp moves on.
        if (itemCache.size() > 50) { // Solo limpiar si hay muchos items
            itemCache.clear();
            // Refilling puts back the glass template that every menu requests first, so the next
            // open finds it cached again.
            preloadCommonItems(); // Recargar items esenciales
            plugin.getLogger().info("§a[GUI] Cache de items limpiado y recargado");
        }
    }
    
    // Clase para manejar datos de GUI activos (optimizada)
    private static class GuiData {
        /**
         * Each record is immutable; handlers replace the whole object after a click instead of
         * changing it, which also restarts createdTime from that moment.
         */
        public final String menuType;
        public final Inventory inventory;
        /**
         * Set once at construction; isExpired and the age line in debugInfo both measure from it.
         */
        public final long createdTime;
        
        public GuiData(String menuType, Inventory inventory) {
            this.menuType = menuType;
            this.inventory = inventory;
            this.createdTime = System.currentTimeMillis();
        }
        
        /**
         * Age counts from the last registration, not from the first opening of the menu, because
         * every handled click that leaves the menu open puts a fresh record.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - createdTime > 1800000; // 30 minutos
        }
    }
    
    // InventoryHolder personalizado ultra-optimizado
    private static class UnitySleepHolder implements InventoryHolder {
        /**
         * Attached to each created inventory as a tag: menuType picks the click handler and
         * playerUuid is compared with the clicking player before the holder is accepted.
         */
        private final String menuType;
        private final UUID playerUuid;
        
        public UnitySleepHolder(String menuType, UUID playerUuid) {
            this.menuType = menuType;
            this.playerUuid = playerUuid;
        }
        
        /**
         * Returns no inventory; the class reads the holder only through getHolder() and its two
         * getters, and nothing here calls this method.
         */
        @Override
        public Inventory getInventory() { return null; }
        
        public String getMenuType() { return menuType; }
        public UUID getPlayerUuid() { return playerUuid; }
    }
    
    // Métodos helper para obtener títulos según idioma
    private String getMainMenuTitle() {
        // The main title comes from the language manager's GUI_MAIN_TITLE message with '&' codes
        // turned into section-sign colour codes; the other three titles are fixed strings chosen
        // below.
        return ChatColor.translateAlternateColorCodes('&',
            plugin.getLanguageManager().getMessage(LanguageManager.GUI_MAIN_TITLE));
    }
    
    private String getWorldsMenuTitle() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        // Any language code other than "es" gets the English text. These titles also become part
        // of the pool key and are matched by substring in the click listener's title fallback
        // ("Gestión" or "Management").
        return currentLang.equals("es") ? "§2Gestión de Mundos" : "§2World Management";
    }
    
    private String getStatsMenuTitle() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        return currentLang.equals("es") ? "§eEstadísticas" : "§eStatistics";
    }
    
    private String getTimeControlMenuTitle() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        return currentLang.equals("es") ? "§3Control de Tiempo" : "§3Time Control";
    }
    
    public void openMainMenu(Player player) {
        // The permission check exists only in this method; the other open methods and debugInfo
        // check nothing, so a caller reaching them directly must apply any access rule itself.
        if (!player.hasPermission("unitysleep.admin")) {
            player.sendMessage("§c[UnitySleep] " + plugin.getLanguageManager().getNoPermissionMessage());
            return;
        }
        
        plugin.getLogger().info("§e[GUI] Abriendo menú principal optimizado v5.0 para " + player.getName());
        
        // Drops the previous record and empties the cursor before anything is built, so no stack
        // carried on the cursor follows the player into the new view.
        forceCleanup(player);
        
        // Usar holder optimizado
        UnitySleepHolder holder = new UnitySleepHolder(MAIN_MENU_ID, player.getUniqueId());
        
        String title = getMainMenuTitle();
        // Five rows of nine. A reused pooled inventory keeps the holder it was first created with,
        // which matches this one in menu type and player because both are fixed by the pool key;
        // the holder built above is then unused.
        Inventory inv = getOrCreateInventory("MAIN_MENU_45", holder, 45, title);
        
        // Llenar con vidrio gris usando cache
        ItemStack glass = createAndCacheItem("glass", Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Every slot gets glass first and chosen slots are overwritten afterwards; slots left as
        // glass fall through the handler switch, so clicking them does nothing.
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, glass);
        }
        
        // Fila 1 - Título (con información de idioma)
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        List<String> titleLore = Arrays.asList(
            "§7" + (currentLang.equals("es") ? "Versión: " : "Version: ") + plugin.getDescription().getVersion(),
            "§7" + (currentLang.equals("es") ? "Idioma: " : "Language: ") + plugin.getLanguageManager().getCurrentLanguageName(),
            "§7" + (currentLang.equals("es") ? "Click en los iconos para configurar" : "Click on icons to configure")
        );
        // The key carries only the language code, so once cached, the version and language-name
        // lines are reused from the first build for that language until the cache is cleared.
        inv.setItem(4, createAndCacheItem("beacon_title_" + currentLang, Material.BEACON, "§6§lUnitySleep Control Panel", titleLore));
        
        // Fila 2 - Configuraciones principales
        inv.setItem(10, createModeItem());
        // Row two uses slots 10 to 16 (columns one to seven); handleMainMenuClick matches these
        // exact numbers, so moving an item means moving its case there too.
        inv.setItem(11, createPercentageItem());
        inv.setItem(12, createDelayItem());
        inv.setItem(13, createWorldsItem());
        inv.setItem(14, createStatsItem());
        inv.setItem(15, createReloadItem());
        inv.setItem(16, createTimeControlItem());
        
        // Fila 3 - Solo idioma y cerrar
        inv.setItem(21, createLanguageItem());
        inv.setItem(22, createCloseItem());
        
        // Fila inferior - Estado del tiempo (en una sola línea)
        if (plugin.isTimeControlEnabled()) {
            // Slots 31 and 32 are filled only while time control is enabled; otherwise they stay
            // glass, and their handler cases also check the flag before acting.
            inv.setItem(31, createTimeStatusItem());
            inv.setItem(32, createTimeToggleItem());
        }
        
        // The record is stored before the view opens, so it exists by the time the first click
        // arrives.
        activeGuis.put(player.getUniqueId(), new GuiData(MAIN_MENU_ID, inv));
        
        player.openInventory(inv);
        
        plugin.getLogger().info("§a[GUI] Menú principal optimizado v5.0 abierto para " + player.getName());
    }
    
    /**
     * Obtiene o crea un inventario reutilizable
     */
    private Inventory getOrCreateInventory(String poolKey, InventoryHolder holder, int size, String title) {
        // El título cambia con el idioma y cada admin tiene el suyo: un inventario por título y jugador
        poolKey += ":" + title + ":" + ((UnitySleepHolder) holder).getPlayerUuid();
        // Example: base "MAIN_MENU_45", an English title and player UUID u give
        // "MAIN_MENU_45:<title>:u". Switching language changes the title and so the key, so a
        // second inventory is created and both remain pooled. The cast requires a
        // UnitySleepHolder, which every caller here passes.
        Inventory cached = inventoryPool.get(poolKey);
        // A pooled inventory is reused only when its size matches, and clear() empties it before
        // refilling. Reopening therefore hands back the same Inventory object, which lets the
        // equals checks at the end of the handlers recognise a menu that reopened itself.
        if (cached != null && cached.getSize() == size) {
            cached.clear(); // Limpiar contenido anterior
            return cached;
        }
        
        // Crear nuevo inventario y guardarlo en pool
        Inventory newInv = Bukkit.createInventory(holder, size, title);
        // Stored under the full key, replacing any entry whose size did not match.
        inventoryPool.put(poolKey, newInv);
        return newInv;
    }
    
    /**
     * Menú de control de tiempo
     */
    public void openTimeControlMenu(Player player) {
        plugin.getLogger().info("§e[GUI] Abriendo menú de control de tiempo optimizado para " + player.getName());
        
        forceCleanup(player);
        
        UnitySleepHolder holder = new UnitySleepHolder(TIME_CONTROL_MENU_ID, player.getUniqueId());
        
        String title = getTimeControlMenuTitle();
        // Four rows: settings in 10 to 15, manual controls in 19 to 21 and 25, back at 31;
        // handleTimeControlMenuClick matches these same slot numbers.
        Inventory inv = getOrCreateInventory("TIME_CONTROL_MENU_36", holder, 36, title);
        
        // Llenar con vidrio gris para mejor apariencia
        ItemStack glass = createAndCacheItem("glass", Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, glass);
        }
        
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        
        // Título principal
        String timeTitle = currentLang.equals("es") ? "§3§lControl de Tiempo" : "§3§lTime Control";
        String timeSubtitle = currentLang.equals("es") ? "§7Gestiona día y noche" : "§7Manage day and night";
        // The language is part of the key, so the Spanish and English title items are cached
        // separately.
        inv.setItem(4, createAndCacheItem("clock_title_" + currentLang, Material.CLOCK, timeTitle, Arrays.asList(timeSubtitle)));
        
        // Configuraciones principales
        inv.setItem(10, createTimeEnabledToggleItem());    // Activar/Desactivar
        inv.setItem(11, createDayDurationItem());          // Duración del día
        inv.setItem(12, createNightDurationItem());        // Duración de la noche
        inv.setItem(13, createTransitionSpeedItem());      // Velocidad de transición
        inv.setItem(14, createSyncWorldsItem());           // Sincronizar mundos
        inv.setItem(15, createStormPauseItem());           // Pausar en tormentas
        
        // Controles manuales
        inv.setItem(19, createForceDayItem());
        inv.setItem(20, createForceNightItem());
        inv.setItem(21, createPauseResumeItem());
        // Slot 25 shows live status; it is rebuilt after forcing day or night and when clicked.
        inv.setItem(25, createCurrentTimeStatusItem());
        
        // Botón volver
        String backText = currentLang.equals("es") ? "§e§lVolver" : "§e§lBack";
        String backLore = currentLang.equals("es") ? "§7Volver al menú principal" : "§7Return to main menu";
        // Uses the same "arrow_back_" key as the worlds and stats menus, so the three share one
        // cached template per language; here it sits at 31, in the worlds menu at 49.
        inv.setItem(31, createAndCacheItem("arrow_back_" + currentLang, Material.ARROW, backText, Arrays.asList(backLore)));
        
        activeGuis.put(player.getUniqueId(), new GuiData(TIME_CONTROL_MENU_ID, inv));
        
        player.openInventory(inv);
        
        plugin.getLogger().info("§a[GUI] Menú de control de tiempo optimizado abierto para " + player.getName());
    }
    
    public void openWorldsMenu(Player player) {
        plugin.getLogger().info("§e[GUI] Abriendo menú de mundos optimizado v5.0 para " + player.getName());
        
        forceCleanup(player);
        
        UnitySleepHolder holder = new UnitySleepHolder(WORLDS_MENU_ID, player.getUniqueId());
        
        String title = getWorldsMenuTitle();
        // Six rows: title at 4, world buttons in 9 to 44, back at 49, matching
        // handleWorldsMenuClick.
        Inventory inv = getOrCreateInventory("WORLDS_MENU_54", holder, 54, title);
        
        // Llenar con vidrio gris usando cache
        ItemStack glass = createAndCacheItem("glass", Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }
        
        // Información de mundos (multi-idioma)
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String worldsTitle = currentLang.equals("es") ? "§2§lGestión de Mundos" : "§2§lWorld Management";
        String worldsSubtitle = currentLang.equals("es") ? "§7Gestiona mundos habilitados" : "§7Manage enabled worlds";
        inv.setItem(4, createAndCacheItem("grass_title_" + currentLang, Material.GRASS_BLOCK, worldsTitle, Arrays.asList(worldsSubtitle)));
        
        // Listar mundos disponibles optimizado
        List<World> worlds = Bukkit.getWorlds();
        // Buttons start at slot 9, the second row, and stop before 45, leaving room for 36 worlds;
        // with 40 loaded worlds, the last four in Bukkit.getWorlds order get no button.
        int slot = 9;
        for (World world : worlds) {
            if (slot >= 45) break;
            
            // Membership is checked by world name against the plugin's enabled set; lime or red
            // concrete shows that state, and the handler rebuilds the button the same way after a
            // toggle.
            boolean enabled = plugin.getEnabledWorlds().contains(world.getName());
            Material material = enabled ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
            
            // timeInfo stays empty unless the world is enabled and time control is on; that
            // emptiness decides between three and four lore lines.
            String status, players, clickText, timeInfo = "";
            if (currentLang.equals("es")) {
                status = enabled ? "§aHabilitado" : "§cDeshabilitado";
                players = "§7Jugadores: " + world.getPlayers().size();
                clickText = "§7Click para " + (enabled ? "deshabilitar" : "habilitar");
            } else {
                status = enabled ? "§aEnabled" : "§cDisabled";
                players = "§7Players: " + world.getPlayers().size();
                clickText = "§7Click to " + (enabled ? "disable" : "enable");
            }
            
            // Agregar información de tiempo si está habilitado
            if (enabled && plugin.isTimeControlEnabled()) {
                String timeStatus = plugin.getTimeStatus(world.getName());
                timeInfo = currentLang.equals("es") ? "§bTiempo: " + timeStatus : "§bTime: " + timeStatus;
            }
            
            List<String> lore = timeInfo.isEmpty() 
                ? Arrays.asList("§7Status: " + status, players, clickText)
                : Arrays.asList("§7Status: " + status, players, timeInfo, clickText);
            
            // World buttons skip the cache because player counts and time status change. The name
            // is the world name behind a "§f" prefix, which handleWorldsMenuClick strips to find
            // the world again.
            inv.setItem(slot, createItem(material, "§f" + world.getName(), lore));
            
            slot++;
        }
        
        // Botón volver
        String backText = currentLang.equals("es") ? "§e§lVolver" : "§e§lBack";
        String backLore = currentLang.equals("es") ? "§7Volver al menú principal" : "§7Return to main menu";
        inv.setItem(49, createAndCacheItem("arrow_back_" + currentLang, Material.ARROW, backText, Arrays.asList(backLore)));
        
        activeGuis.put(player.getUniqueId(), new GuiData(WORLDS_MENU_ID, inv));
        
        player.openInventory(inv);
        
        plugin.getLogger().info("§a[GUI] Menú de mundos optimizado v5.0 abierto para " + player.getName());
    }
    
    public void openStatsMenu(Player player) {
        plugin.getLogger().info("§e[GUI] Abriendo menú de estadísticas optimizado v5.0 para " + player.getName());
        
        forceCleanup(player);
        
        UnitySleepHolder holder = new UnitySleepHolder(STATS_MENU_ID, player.getUniqueId());
        
        String title = getStatsMenuTitle();
        // Four rows: stats in 10, 12, 14, 16 and 19, 21, 23, back at 31, matching
        // handleStatsMenuClick.
        Inventory inv = getOrCreateInventory("STATS_MENU_36", holder, 36, title);
        
        // Llenar con vidrio gris usando cache
        ItemStack glass = createAndCacheItem("glass", Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, glass);
        }
        
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String statsTitle = currentLang.equals("es") ? "§6§lEstadísticas" : "§6§lStatistics";
        String statsSubtitle = currentLang.equals("es") ? "§7Información del servidor" : "§7Server information";
        inv.setItem(4, createAndCacheItem("book_title_" + currentLang, Material.BOOK, statsTitle, Arrays.asList(statsSubtitle)));
        
        // Estadísticas
        int totalPlayers = Bukkit.getOnlinePlayers().size();
        // Counts are taken once here; the page changes only when a stat slot is clicked or the
        // menu is reopened.
        int sleepingPlayers = plugin.getPlayersInBed().size();
        
        String playersText, sleepingText, worldsText, modeText, updateText;
        if (currentLang.equals("es")) {
            playersText = "§bJugadores Online: " + totalPlayers;
            sleepingText = "§dDurmiendo: " + sleepingPlayers;
            worldsText = "§aMundos: " + plugin.getEnabledWorlds().size();
            // Percentage mode shows the required value, for example 50 gives "Modo: 50%"; the
            // other mode shows a fixed one-player label.
            modeText = "§eModo: " + (plugin.isUsePercentage() ? plugin.getRequiredPercentage() + "%" : "1 jugador");
            updateText = "§7Click para actualizar";
        } else {
            playersText = "§bOnline Players: " + totalPlayers;
            sleepingText = "§dSleeping: " + sleepingPlayers;
            worldsText = "§aWorlds: " + plugin.getEnabledWorlds().size();
            modeText = "§eMode: " + (plugin.isUsePercentage() ? plugin.getRequiredPercentage() + "%" : "1 player");
            updateText = "§7Click to update";
        }
        
        // Items de estadísticas básicas (fila 2)
        inv.setItem(10, createItem(Material.PLAYER_HEAD, playersText, Arrays.asList(updateText)));
        // Stat items are built without the cache since their text carries live counts.
        inv.setItem(12, createItem(Material.RED_BED, sleepingText, Arrays.asList(updateText)));
        inv.setItem(14, createItem(Material.COMPASS, worldsText, Arrays.asList(updateText)));
        inv.setItem(16, createItem(Material.REDSTONE_TORCH, modeText, Arrays.asList(updateText)));
        
        // Estadísticas de tiempo (fila 3)
        if (plugin.isTimeControlEnabled()) {
            String timeControlText, dayText, nightText;
            
            if (currentLang.equals("es")) {
                timeControlText = "§3Control: Activo";
                // formatTime writes durations as minutes and seconds, for example 600 gives "10m
                // 0s".
                dayText = "§eDía: " + formatTime(plugin.getDayDurationSeconds());
                nightText = "§9Noche: " + formatTime(plugin.getNightDurationSeconds());
            } else {
                timeControlText = "§3Control: Active";
                dayText = "§eDay: " + formatTime(plugin.getDayDurationSeconds());
                nightText = "§9Night: " + formatTime(plugin.getNightDurationSeconds());
            }
            
            inv.setItem(19, createItem(Material.CLOCK, timeControlText, Arrays.asList(updateText)));
            inv.setItem(21, createItem(Material.SUNFLOWER, dayText, Arrays.asList(updateText)));
            inv.setItem(23, createItem(Material.LILY_PAD, nightText, Arrays.asList(updateText)));
        } else {
            String timeControlText = currentLang.equals("es") ? "§7Control: Desactivado" : "§7Control: Disabled";
            // With control off only slot 19 gets a gray dye; slots 21 and 23 stay glass.
            inv.setItem(19, createItem(Material.GRAY_DYE, timeControlText, Arrays.asList(updateText)));
        }
        
        // Botón volver
        String backText = currentLang.equals("es") ? "§e§lVolver" : "§e§lBack";
        String backLore = currentLang.equals("es") ? "§7Volver al menú principal" : "§7Return to main menu";
        inv.setItem(31, createAndCacheItem("arrow_back_" + currentLang, Material.ARROW, backText, Arrays.asList(backLore)));
        
        activeGuis.put(player.getUniqueId(), new GuiData(STATS_MENU_ID, inv));
        
        player.openInventory(inv);
        
        plugin.getLogger().info("§a[GUI] Menú de estadísticas optimizado v5.0 abierto para " + player.getName());
    }
    
    /**
     * LOWEST priority makes this run before listeners at higher priorities, and ignoreCancelled =
     * false makes it run even if the event was already cancelled. It tries three ways to recognise
     * its menus in turn, cancels the click, filters it, then dispatches by menu type.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryClickFirst(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Verificación optimizada con early return
        boolean isOurGui = false;
        String guiType = null;
        
        // Verificación primaria: InventoryHolder (más rápido)
        if (event.getInventory().getHolder() instanceof UnitySleepHolder) {
            UnitySleepHolder holder = (UnitySleepHolder) event.getInventory().getHolder();
            // The owner must match; an inventory whose holder names a different UUID is not
            // accepted by this first check.
            if (holder.getPlayerUuid().equals(player.getUniqueId())) {
                isOurGui = true;
                guiType = holder.getMenuType();
            }
        }
        
        // Verificación secundaria: GUI registrada
        if (!isOurGui && activeGuis.containsKey(player.getUniqueId())) {
            // Fallback: the player's registered inventory compared with equals. The record can be
            // absent, since forceCleanup removes it, so this check covers only registered menus.
            GuiData guiData = activeGuis.get(player.getUniqueId());
            if (event.getInventory().equals(guiData.inventory)) {
                isOurGui = true;
                guiType = guiData.menuType;
            }
        }
        
        // Verificación terciaria: Título (para casos edge)
        if (!isOurGui && event.getInventory().getHolder() instanceof UnitySleepHolder) {
            // Reached only when the holder is ours but both checks above failed, meaning it names
            // another player and is not this player's record. The type comes from the first
            // substring that matches, in the order main, worlds, stats, time; for example "§2World
            // Management" matches "Management" and gives WORLDS_MENU_ID.
            String title = event.getView().getTitle();
            if (title.contains("UnitySleep") || title.contains("Gestión") || title.contains("Management") || 
                title.contains("Estadísticas") || title.contains("Statistics") ||
                title.contains("Control de Tiempo") || title.contains("Time Control")) {
                isOurGui = true;
                // Determinar tipo por título
                if (title.contains("UnitySleep")) guiType = MAIN_MENU_ID;
                else if (title.contains("Gestión") || title.contains("Management")) guiType = WORLDS_MENU_ID;
                else if (title.contains("Estadísticas") || title.contains("Statistics")) guiType = STATS_MENU_ID;
                else if (title.contains("Control de Tiempo") || title.contains("Time Control")) guiType = TIME_CONTROL_MENU_ID;
            }
        }
        
        // Inventories failing all three checks are left untouched, so other menus and ordinary
        // containers behave as usual.
        if (!isOurGui) return; // Early return para GUIs no nuestros
        
        plugin.getLogger().info("§c[GUI] DETECTADA GUI OPTIMIZADA! Tipo: " + guiType + ", Slot: " + event.getSlot() + ", Click: " + event.getClick());
        
        // Cancelación inmediata y agresiva
        event.setCancelled(true);
        // Cancelling happens before any filtering, so clicks in the player's own inventory below
        // the menu, including shift-clicks that would move stacks upward, are also blocked while
        // one of these menus is open.
        event.setResult(Event.Result.DENY);
        
        // Verificación optimizada de área de click
        if (event.getClickedInventory() != null && 
            event.getClickedInventory().getType() == InventoryType.PLAYER) {
            // The click is already cancelled; clicks on the player's inventory trigger no action.
            return; // No procesar clicks en inventario del jugador
        }
        
        // Reference comparison with the top inventory; a click outside the window gives a null
        // clicked inventory, which differs from the top one and also returns here.
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            return; // Solo procesar top inventory
        }
        
        // Solo clicks válidos
        if (event.getClick() != ClickType.LEFT && 
            event.getClick() != ClickType.RIGHT && 
            event.getClick() != ClickType.SHIFT_LEFT && 
            event.getClick() != ClickType.SHIFT_RIGHT) {
            // Only four click kinds reach the handlers; number keys, drops, double and middle
            // clicks stay cancelled with no effect.
            return;
        }
        
        int slot = event.getSlot();
        ClickType clickType = event.getClick();
        
        // Procesar según tipo optimizado
        try {
            // guiType always holds one of the four constants by this point, so no default branch
            // is needed.
            switch (guiType) {
                case MAIN_MENU_ID:
                    handleMainMenuClick(player, slot, clickType);
                    break;
                case WORLDS_MENU_ID:
                    handleWorldsMenuClick(player, slot, clickType);
                    break;
                case STATS_MENU_ID:
                    handleStatsMenuClick(player, slot, clickType);
                    break;
                case TIME_CONTROL_MENU_ID:
                    handleTimeControlMenuClick(player, slot, clickType);
                    break;
            }
        } catch (Exception e) {
            // Log solo errores críticos
            plugin.getLogger().log(Level.SEVERE, "ERROR CRÍTICO en handler optimizado de GUI", e);
            // Any exception from a handler is logged with its stack trace at SEVERE, reported to
            // the player, and the record is dropped; the view stays open and later clicks are
            // still recognised by the holder check.
            player.sendMessage("§c[UnitySleep] Error crítico - Limpiando GUI");
            forceCleanup(player);
        }
    }
    
    /**
     * Any drag is cancelled when the player has a record or the inventory carries our holder;
     * unlike the click path, it neither compares the holder's owner nor looks at which slots the
     * drag covers.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryDragFirst(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Verificación rápida
        if (activeGuis.containsKey(player.getUniqueId()) || 
            event.getInventory().getHolder() instanceof UnitySleepHolder) {
            
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            
            // Programar limpieza optimizada
            Bukkit.getScheduler().runTask(plugin, () -> {
                // runTask defers this to the next server tick on the main thread, after the
                // cancelled drag is settled; the online check covers a player who left meanwhile.
                // The cursor is set to null and the inventory resent so the client shows the same
                // state.
                if (player.isOnline()) {
                    player.setItemOnCursor(null);
                    player.updateInventory();
                }
            });
        }
    }
    
    /**
     * The top inventory is read once here and kept, so the check after the switch can tell whether
     * this menu is still the one open.
     */
    private void handleMainMenuClick(Player player, int slot, ClickType clickType) {
        plugin.getLogger().info("§a[GUI] Procesando MAIN MENU click optimizado, slot: " + slot);
        
        // Inventario superior abierto
        Inventory inv = player.getOpenInventory().getTopInventory();
        if (inv == null) return;
        
        switch (slot) {
            case 10: // Modo
                // Left selects percentage mode, right selects one-player mode; shift clicks change
                // nothing, yet both slots below are still redrawn.
                if (clickType == ClickType.LEFT) {
                    plugin.setUsePercentage(true);
                    player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.MODE_CHANGED_PERCENTAGE));
                } else if (clickType == ClickType.RIGHT) {
                    plugin.setUsePercentage(false);
                    player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.MODE_CHANGED_ONE_PLAYER));
                }
                // Actualizar solo el item específico
                inv.setItem(10, createModeItem());
                inv.setItem(11, createPercentageItem());
                break;
                
            case 11: // Porcentaje
                int currentPercent = plugin.getRequiredPercentage();
                if (clickType == ClickType.LEFT) {
                    // Example of the 1 to 100 range: at 98, left gives min(100, 103) = 100; at 3,
                    // right gives max(1, -2) = 1. Shift clicks leave the value alone, but the
                    // message with the current value is still sent.
                    plugin.setRequiredPercentage(Math.min(100, currentPercent + 5));
                } else if (clickType == ClickType.RIGHT) {
                    plugin.setRequiredPercentage(Math.max(1, currentPercent - 5));
                }
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.PERCENTAGE_CHANGED, plugin.getRequiredPercentage()));
                inv.setItem(11, createPercentageItem());
                break;
                
            case 12: // Delay
                int currentDelay = plugin.getSleepDelaySeconds();
                if (clickType == ClickType.LEFT) {
                    // Same pattern with a 1 to 60 second range and a step of 1; at 60 a left click
                    // leaves it at 60.
                    plugin.setSleepDelaySeconds(Math.min(60, currentDelay + 1));
                } else if (clickType == ClickType.RIGHT) {
                    plugin.setSleepDelaySeconds(Math.max(1, currentDelay - 1));
                }
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.DELAY_CHANGED, plugin.getSleepDelaySeconds()));
                inv.setItem(12, createDelayItem());
                break;
                
            case 13: // Mundos
                openWorldsMenu(player);
                break;
                
            case 14: // Estadísticas
                openStatsMenu(player);
                break;
                
            case 15: // Recargar
                // After the reload the menu is rebuilt; with an unchanged title the pool returns
                // this same inventory, so the check after the switch registers it again as the
                // main menu.
                plugin.reloadConfiguration();
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.CONFIG_RELOADED));
                openMainMenu(player);
                break;
                
            case 16: // Control de Tiempo
                openTimeControlMenu(player);
                break;
                
            case 21: // Cambiar idioma
                // After the toggle the title changes, so the pool key changes and openMainMenu
                // builds a separate inventory in the new language.
                plugin.getLanguageManager().toggleLanguage();
                String newLang = plugin.getLanguageManager().getCurrentLanguageName();
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.LANGUAGE_CHANGED, newLang));
                openMainMenu(player); // Refrescar con nuevo idioma
                break;
                
            case 22: // Cerrar
                // Once closed, the view's top inventory is no longer this menu, so the check after
                // the switch does not register it again.
                player.closeInventory();
                break;
                
            case 31: // Estado del tiempo - mostrar información
                if (plugin.isTimeControlEnabled()) {
                    // Sends one chat line per enabled world, prefixed with the world name; nothing
                    // in the menu changes.
                    for (String worldName : plugin.getEnabledWorlds()) {
                        String status = plugin.getTimeStatus(worldName);
                        player.sendMessage("§7[" + worldName + "] " + status);
                    }
                }
                break;
                
            case 32: // Toggle tiempo
                if (plugin.isTimeControlEnabled()) {
                    // Flips the same paused flag that slot 21 of the time menu shows, and redraws
                    // only slot 32 here.
                    boolean paused = plugin.isTimeControlPaused();
                    plugin.setTimeControlPaused(!paused);
                    inv.setItem(32, createTimeToggleItem());
                }
                break;
        }
        
        // Actualizar cache de GUI, si el menú sigue abierto (no se abrió otro ni se cerró)
        if (inv.equals(player.getOpenInventory().getTopInventory())) {
            // Opening another menu or closing leaves a different inventory on top, so this check
            // keeps that path's own record, or its removal, from being overwritten with
            // MAIN_MENU_ID.
            activeGuis.put(player.getUniqueId(), new GuiData(MAIN_MENU_ID, inv));
        }
    }
    
    /**
     * Handler para el menú de control de tiempo
     */
    private void handleTimeControlMenuClick(Player player, int slot, ClickType clickType) {
        plugin.getLogger().info("§a[GUI] Procesando TIME CONTROL MENU click optimizado, slot: " + slot);
        
        // As in the main handler, the inventory is kept for the comparison after the switch.
        Inventory inv = player.getOpenInventory().getTopInventory();
        if (inv == null) return;
        
        switch (slot) {
            case 10: // Activar/Desactivar control de tiempo
                // The message is chosen from the value before the flip: if control was on, the
                // disabled message is sent. The whole menu is then rebuilt to reflect the new
                // state.
                boolean enabled = plugin.isTimeControlEnabled();
                plugin.setTimeControlEnabled(!enabled);
                String msg = enabled ? plugin.getLanguageManager().getTimeControlDisabledMessage() 
                                    : plugin.getLanguageManager().getTimeControlEnabledMessage();
                player.sendMessage("§a[UnitySleep] " + msg);
                openTimeControlMenu(player); // Refrescar menú
                break;
                
            case 11: // Duración del día
                int currentDay = plugin.getDayDurationSeconds();
                // Shift clicks step by 300 seconds, plain clicks by 30. Example in the 60 to 3600
                // range: a day of 3500 with shift-left gives min(3600, 3800) = 3600; a day of 90
                // with right gives max(60, 60) = 60.
                int increment = (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) ? 300 : 30; // 5min o 30seg
                
                if (clickType == ClickType.LEFT || clickType == ClickType.SHIFT_LEFT) {
                    plugin.setDayDurationSeconds(Math.min(3600, currentDay + increment)); // Máximo 1 hora
                } else if (clickType == ClickType.RIGHT || clickType == ClickType.SHIFT_RIGHT) {
                    plugin.setDayDurationSeconds(Math.max(60, currentDay - increment)); // Mínimo 1 minuto
                }
                
                // The message receives the total, the whole minutes and the remainder; 330 seconds
                // gives 330, 5 and 30.
                int minutes = plugin.getDayDurationSeconds() / 60;
                int seconds = plugin.getDayDurationSeconds() % 60;
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager()
                    .getMessage(LanguageManager.DAY_DURATION_CHANGED, plugin.getDayDurationSeconds(), minutes, seconds));
                inv.setItem(11, createDayDurationItem());
                break;
                
            case 12: // Duración de la noche
                int currentNight = plugin.getNightDurationSeconds();
                int nightIncrement = (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) ? 300 : 30; // 5min o 30seg
                
                if (clickType == ClickType.LEFT || clickType == ClickType.SHIFT_LEFT) {
                    // The night setting follows the same steps and the same 60 to 3600 range as
                    // the day.
                    plugin.setNightDurationSeconds(Math.min(3600, currentNight + nightIncrement)); // Máximo 1 hora
                } else if (clickType == ClickType.RIGHT || clickType == ClickType.SHIFT_RIGHT) {
                    plugin.setNightDurationSeconds(Math.max(60, currentNight - nightIncrement)); // Mínimo 1 minuto
                }
                
                int nightMinutes = plugin.getNightDurationSeconds() / 60;
                int nightSecondsRem = plugin.getNightDurationSeconds() % 60;
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager()
                    .getMessage(LanguageManager.NIGHT_DURATION_CHANGED, plugin.getNightDurationSeconds(), nightMinutes, nightSecondsRem));
                inv.setItem(12, createNightDurationItem());
                break;
                
            case 13: // Velocidad de transición
                // Only plain clicks change the speed, within 1 to 20; shift clicks resend the
                // message with the unchanged value.
                int currentSpeed = plugin.getTransitionSpeed();
                if (clickType == ClickType.LEFT) {
                    plugin.setTransitionSpeed(Math.min(20, currentSpeed + 1));
                } else if (clickType == ClickType.RIGHT) {
                    plugin.setTransitionSpeed(Math.max(1, currentSpeed - 1));
                }
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager()
                    .getMessage(LanguageManager.TRANSITION_SPEED_CHANGED, plugin.getTransitionSpeed()));
                inv.setItem(13, createTransitionSpeedItem());
                break;
                
            case 14: // Sincronizar mundos
                // As with slot 10, the message is picked from the old value: if sync was on, the
                // disabled message is sent.
                boolean currentSync = plugin.isSyncAllWorlds();
                plugin.setSyncAllWorlds(!currentSync);
                String syncMsg = currentSync ? plugin.getLanguageManager().getTimeSyncDisabledMessage()
                                           : plugin.getLanguageManager().getTimeSyncEnabledMessage();
                player.sendMessage("§a[UnitySleep] " + syncMsg);
                inv.setItem(14, createSyncWorldsItem());
                break;
                
            case 15: // Pausar en tormentas
                boolean currentPause = plugin.isPauseDuringStorms();
                plugin.setPauseDuringStorms(!currentPause);
                String currentLang = plugin.getLanguageManager().getCurrentLanguage();
                // This message is built here in both languages rather than taken from the language
                // manager; a previous value of true gives "Disabled".
                String pauseMsg = currentLang.equals("es") 
                    ? (currentPause ? "Pausar durante tormentas: Desactivado" : "Pausar durante tormentas: Activado")
                    : (currentPause ? "Pause during storms: Disabled" : "Pause during storms: Enabled");
                player.sendMessage("§a[UnitySleep] " + pauseMsg);
                inv.setItem(15, createStormPauseItem());
                break;
                
            case 19: // Forzar día
                // Slots 19, 20 and 21 act only while time control is enabled; otherwise the click
                // does nothing and sends no message.
                if (plugin.isTimeControlEnabled()) {
                    plugin.forceTimeToDay();
                    player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getTimeSetDayMessage());
                    // The status item is redrawn straight away so it shows the time just forced.
                    inv.setItem(25, createCurrentTimeStatusItem());
                }
                break;
                
            case 20: // Forzar noche
                if (plugin.isTimeControlEnabled()) {
                    plugin.forceTimeToNight();
                    player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getTimeSetNightMessage());
                    inv.setItem(25, createCurrentTimeStatusItem());
                }
                break;
                
            case 21: // Pausar/Reanudar tiempo
                // Same flag as slot 32 of the main menu; the message comes from the old value, so
                // a paused clock reports that it resumed.
                if (plugin.isTimeControlEnabled()) {
                    boolean paused = plugin.isTimeControlPaused();
                    plugin.setTimeControlPaused(!paused);
                    String pauseStatusMsg = paused ? plugin.getLanguageManager().getTimeResumedMessage()
                                                 : plugin.getLanguageManager().getTimePausedMessage();
                    player.sendMessage("§a[UnitySleep] " + pauseStatusMsg);
                    inv.setItem(21, createPauseResumeItem());
                }
                break;
                
            case 25: // Estado actual (actualizar)
                // Rebuilds only the status item and confirms with the stats-updated message.
                inv.setItem(25, createCurrentTimeStatusItem());
                player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.STATS_UPDATED));
                break;
                
            case 31: // Volver
                openMainMenu(player);
                break;
        }
        
        // Actualizar cache, si el menú sigue abierto (no se volvió al principal)
        if (inv.equals(player.getOpenInventory().getTopInventory())) {
            // Going back opens the main menu on top, so this check leaves that menu's record in
            // place.
            activeGuis.put(player.getUniqueId(), new GuiData(TIME_CONTROL_MENU_ID, inv));
        }
    }
    
    private void handleWorldsMenuClick(Player player, int slot, ClickType clickType) {
        plugin.getLogger().info("§a[GUI] Procesando WORLDS MENU click optimizado, slot: " + slot);
        
        // Back sits at slot 49, as placed by openWorldsMenu.
        if (slot == 49) { // Volver
            openMainMenu(player);
            return;
        }
        
        // Only the world area 9 to 44 can toggle; the title slot and the bottom row do nothing.
        if (slot >= 9 && slot < 45) { // Área de mundos
            // Inventario superior abierto
            Inventory inv = player.getOpenInventory().getTopInventory();
            if (inv == null) return;
            
            ItemStack item = inv.getItem(slot);
            // Every stack here, glass included, has a display name, so the world lookup below is
            // what decides the outcome; if no loaded world has that name, nothing changes.
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                // Stripping removes the "§f" prefix added when the button was built, for example
                // "§fworld_nether" becomes "world_nether".
                String worldName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
                World world = Bukkit.getWorld(worldName);
                if (world == null) return;
                
                // The current membership decides the direction: an enabled world is removed and a
                // disabled one added, each with its own message.
                boolean wasEnabled = plugin.getEnabledWorlds().contains(worldName);
                String currentLang = plugin.getLanguageManager().getCurrentLanguage();
                
                if (wasEnabled) {
                    plugin.removeEnabledWorld(worldName);
                    player.sendMessage("§c[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.WORLD_DISABLED, worldName));
                } else {
                    plugin.addEnabledWorld(worldName);
                    player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.WORLD_ENABLED, worldName));
                }
                
                // Actualizar solo este item
                boolean nowEnabled = plugin.getEnabledWorlds().contains(worldName);
                Material material = nowEnabled ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
                
                String status, players, clickText, timeInfo = "";
                if (currentLang.equals("es")) {
                    status = nowEnabled ? "§aHabilitado" : "§cDeshabilitado";
                    players = "§7Jugadores: " + world.getPlayers().size();
                    clickText = "§7Click para " + (nowEnabled ? "deshabilitar" : "habilitar");
                } else {
                    status = nowEnabled ? "§aEnabled" : "§cDisabled";
                    players = "§7Players: " + world.getPlayers().size();
                    clickText = "§7Click to " + (nowEnabled ? "disable" : "enable");
                }
                
                // Agregar información de tiempo si está habilitado
                if (nowEnabled && plugin.isTimeControlEnabled()) {
                    String timeStatus = plugin.getTimeStatus(worldName);
                    timeInfo = currentLang.equals("es") ? "§bTiempo: " + timeStatus : "§bTime: " + timeStatus;
                }
                
                List<String> lore = timeInfo.isEmpty() 
                    ? Arrays.asList("§7Status: " + status, players, clickText)
                    : Arrays.asList("§7Status: " + status, players, timeInfo, clickText);
                
                ItemStack newItem = createItem(material, "§f" + world.getName(), lore);
                // Only this slot is rewritten; other buttons keep their drawn status, counts and
                // time until the menu is reopened.
                inv.setItem(slot, newItem);
                
                // Actualizar cache de GUI
                activeGuis.put(player.getUniqueId(), new GuiData(WORLDS_MENU_ID, inv));
            }
        }
    }
    
    private void handleStatsMenuClick(Player player, int slot, ClickType clickType) {
        plugin.getLogger().info("§a[GUI] Procesando STATS MENU click optimizado, slot: " + slot);
        
        // Back sits at slot 31, as placed by openStatsMenu.
        if (slot == 31) { // Volver
            openMainMenu(player);
            return;
        }
        
        // The ranges include the glass slots between stats (11, 13, 15, 20, 22), so a click
        // anywhere in those two row spans redraws every stat; slot 13 refreshes, while 18 or 24 is
        // ignored.
        if ((slot >= 10 && slot <= 16) || (slot >= 19 && slot <= 23)) { // Actualizar estadísticas
            Inventory inv = player.getOpenInventory().getTopInventory();
            if (inv == null) return;
            
            // Actualizar estadísticas optimizado
            int totalPlayers = Bukkit.getOnlinePlayers().size();
            int sleepingPlayers = plugin.getPlayersInBed().size();
            
            String currentLang = plugin.getLanguageManager().getCurrentLanguage();
            String playersText, sleepingText, worldsText, modeText, updateText;
            
            if (currentLang.equals("es")) {
                playersText = "§bJugadores Online: " + totalPlayers;
                sleepingText = "§dDurmiendo: " + sleepingPlayers;
                worldsText = "§aMundos: " + plugin.getEnabledWorlds().size();
                modeText = "§eModo: " + (plugin.isUsePercentage() ? plugin.getRequiredPercentage() + "%" : "1 jugador");
                updateText = "§7Click para actualizar";
            } else {
                playersText = "§bOnline Players: " + totalPlayers;
                sleepingText = "§dSleeping: " + sleepingPlayers;
                worldsText = "§aWorlds: " + plugin.getEnabledWorlds().size();
                modeText = "§eMode: " + (plugin.isUsePercentage() ? plugin.getRequiredPercentage() + "%" : "1 player");
                updateText = "§7Click to update";
            }
            
            inv.setItem(10, createItem(Material.PLAYER_HEAD, playersText, Arrays.asList(updateText)));
            inv.setItem(12, createItem(Material.RED_BED, sleepingText, Arrays.asList(updateText)));
            inv.setItem(14, createItem(Material.COMPASS, worldsText, Arrays.asList(updateText)));
            inv.setItem(16, createItem(Material.REDSTONE_TORCH, modeText, Arrays.asList(updateText)));
            
            // Actualizar estadísticas de tiempo
            if (plugin.isTimeControlEnabled()) {
                String timeControlText, dayText, nightText;
                
                if (currentLang.equals("es")) {
                    timeControlText = "§3Control: Activo";
                    dayText = "§eDía: " + formatTime(plugin.getDayDurationSeconds());
                    nightText = "§9Noche: " + formatTime(plugin.getNightDurationSeconds());
                } else {
                    timeControlText = "§3Control: Active";
                    dayText = "§eDay: " + formatTime(plugin.getDayDurationSeconds());
                    nightText = "§9Night: " + formatTime(plugin.getNightDurationSeconds());
                }
                
                inv.setItem(19, createItem(Material.CLOCK, timeControlText, Arrays.asList(updateText)));
                inv.setItem(21, createItem(Material.SUNFLOWER, dayText, Arrays.asList(updateText)));
                inv.setItem(23, createItem(Material.LILY_PAD, nightText, Arrays.asList(updateText)));
            }
            
            player.sendMessage("§a[UnitySleep] " + plugin.getLanguageManager().getMessage(LanguageManager.STATS_UPDATED));
            
            // Actualizar cache de GUI
            activeGuis.put(player.getUniqueId(), new GuiData(STATS_MENU_ID, inv));
        }
    }
    
    /**
     * Default priority. It acts on closes by players who have a record or whose inventory carries
     * our holder, dropping the record and emptying the cursor through forceCleanup.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            
            if (activeGuis.containsKey(player.getUniqueId()) || 
                event.getInventory().getHolder() instanceof UnitySleepHolder) {
                
                plugin.getLogger().info("§e[GUI] GUI optimizada cerrada para " + player.getName());
                forceCleanup(player);
            }
        }
    }
    
    // Métodos auxiliares optimizados con cache
    
    private ItemStack createModeItem() {
        // Golden apple marks percentage mode and plain apple one-player mode. The key joins
        // material, language and mode, for example "mode_GOLDEN_APPLE_en_Percentage", so each
        // combination has its own cached entry.
        boolean isPercentage = plugin.isUsePercentage();
        Material material = isPercentage ? Material.GOLDEN_APPLE : Material.APPLE;
        
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String mode, statusText, leftClick, rightClick;
        
        if (currentLang.equals("es")) {
            mode = isPercentage ? "Porcentaje" : "Un Jugador";
            statusText = "§7Estado: §a" + mode;
            leftClick = "§7Click izq: Modo porcentaje";
            rightClick = "§7Click der: Modo un jugador";
        } else {
            mode = isPercentage ? "Percentage" : "One Player";
            statusText = "§7Status: §a" + mode;
            leftClick = "§7Left click: Percentage mode";
            rightClick = "§7Right click: One player mode";
        }
        
        String cacheKey = "mode_" + material.name() + "_" + currentLang + "_" + mode;
        return createAndCacheItem(cacheKey, material, 
                "§e§l" + (currentLang.equals("es") ? "Modo: " : "Mode: ") + mode,
                Arrays.asList(statusText, leftClick, rightClick));
    }
    
    private ItemStack createPercentageItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String percentageText = currentLang.equals("es") ? "Porcentaje: " : "Percentage: ";
        String currentText = currentLang.equals("es") ? "§7Actual: " : "§7Current: ";
        String leftClick = currentLang.equals("es") ? "§7Click izq: +5%" : "§7Left click: +5%";
        String rightClick = currentLang.equals("es") ? "§7Click der: -5%" : "§7Right click: -5%";
        
        // The current value is part of the key, for example "percentage_es_50", so each value
        // reached gets its own cached item.
        String cacheKey = "percentage_" + currentLang + "_" + plugin.getRequiredPercentage();
        return createAndCacheItem(cacheKey, Material.EXPERIENCE_BOTTLE, 
                "§b§l" + percentageText + plugin.getRequiredPercentage() + "%",
                Arrays.asList(currentText + plugin.getRequiredPercentage() + "%", leftClick, rightClick));
    }
    
    private ItemStack createDelayItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        // The label reads the same in both languages; only the unit word and click hints differ.
        String delayText = currentLang.equals("es") ? "Delay: " : "Delay: ";
        String currentText = currentLang.equals("es") ? "§7Actual: " : "§7Current: ";
        String seconds = currentLang.equals("es") ? " segundos" : " seconds";
        String leftClick = currentLang.equals("es") ? "§7Click izq: +1s" : "§7Left click: +1s";
        String rightClick = currentLang.equals("es") ? "§7Click der: -1s" : "§7Right click: -1s";
        
        String cacheKey = "delay_" + currentLang + "_" + plugin.getSleepDelaySeconds();
        return createAndCacheItem(cacheKey, Material.CLOCK, 
                "§d§l" + delayText + plugin.getSleepDelaySeconds() + "s",
                Arrays.asList(currentText + plugin.getSleepDelaySeconds() + seconds, leftClick, rightClick));
    }
    
    private ItemStack createWorldsItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String worldsText = currentLang.equals("es") ? "Mundos" : "Worlds";
        String enabledText = currentLang.equals("es") ? "§7Mundos habilitados: " : "§7Enabled worlds: ";
        String clickText = currentLang.equals("es") ? "§7Click para gestionar" : "§7Click to manage";
        
        // The enabled-world count is in the key, for example three worlds gives "worlds_en_3",
        // because it appears in both name and lore.
        String cacheKey = "worlds_" + currentLang + "_" + plugin.getEnabledWorlds().size();
        return createAndCacheItem(cacheKey, Material.GRASS_BLOCK, 
                "§2§l" + worldsText + " (" + plugin.getEnabledWorlds().size() + ")",
                Arrays.asList(enabledText + plugin.getEnabledWorlds().size(), clickText));
    }
    
    private ItemStack createStatsItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String statsText = currentLang.equals("es") ? "Estadísticas" : "Statistics";
        String clickText = currentLang.equals("es") ? "§7Click para ver estadísticas" : "§7Click to view statistics";
        
        // Text here depends only on language, so the language code alone keys the cache; the
        // reload item below works the same way.
        String cacheKey = "stats_" + currentLang;
        return createAndCacheItem(cacheKey, Material.BOOK, 
                "§6§l" + statsText,
                Arrays.asList(clickText));
    }
    
    private ItemStack createReloadItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String reloadText = currentLang.equals("es") ? "Recargar Config" : "Reload Config";
        String clickText = currentLang.equals("es") ? "§7Click para recargar configuración" : "§7Click to reload configuration";
        
        String cacheKey = "reload_" + currentLang;
        return createAndCacheItem(cacheKey, Material.REDSTONE, 
                "§c§l" + reloadText,
                Arrays.asList(clickText));
    }
    
    /**
     * Item de Control de Tiempo por separado
     */
    private ItemStack createTimeControlItem() {
        // A clock means enabled, a gray dye disabled; the flag is part of the key so both states
        // are cached per language.
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String timeText = currentLang.equals("es") ? "Control de Tiempo" : "Time Control";
        String status = plugin.isTimeControlEnabled() ? 
            (currentLang.equals("es") ? "§aActivado" : "§aEnabled") :
            (currentLang.equals("es") ? "§cDesactivado" : "§cDisabled");
        String clickText = currentLang.equals("es") ? "§7Click para gestionar tiempo" : "§7Click to manage time";
        
        Material material = plugin.isTimeControlEnabled() ? Material.CLOCK : Material.GRAY_DYE;
        
        String cacheKey = "timecontrol_" + currentLang + "_" + plugin.isTimeControlEnabled();
        return createAndCacheItem(cacheKey, material, "§3§l" + timeText,
                Arrays.asList((currentLang.equals("es") ? "§7Estado: " : "§7Status: ") + status, clickText));
    }
    
    private ItemStack createTimeStatusItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        
        // Two cached variants per language, chosen by the control flag; the enabled one shows
        // fixed text and leaves details to the chat output of main-menu slot 31.
        if (!plugin.isTimeControlEnabled()) {
            String disabledText = currentLang.equals("es") ? "Control Desactivado" : "Control Disabled";
            String cacheKey = "timestatus_disabled_" + currentLang;
            return createAndCacheItem(cacheKey, Material.GRAY_DYE, "§7" + disabledText,
                    Arrays.asList(currentLang.equals("es") ? "§7Sistema de tiempo vanilla" : "§7Vanilla time system"));
        }
        
        String statusText = currentLang.equals("es") ? "Estado del Tiempo" : "Time Status";
        String clickText = currentLang.equals("es") ? "§7Click para ver detalles" : "§7Click for details";
        
        String cacheKey = "timestatus_enabled_" + currentLang;
        return createAndCacheItem(cacheKey, Material.COMPASS, "§b§l" + statusText,
                Arrays.asList(clickText));
    }
    
    private ItemStack createTimeToggleItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        
        // With control off a barrier labelled "N/A" is shown; otherwise the item reflects the
        // paused flag, which is part of the key, for example "timetoggle_en_true".
        if (!plugin.isTimeControlEnabled()) {
            String cacheKey = "timetoggle_na_" + currentLang;
            return createAndCacheItem(cacheKey, Material.BARRIER, "§7N/A",
                    Arrays.asList(currentLang.equals("es") ? "§7Control de tiempo desactivado" : "§7Time control disabled"));
        }
        
        boolean paused = plugin.isTimeControlPaused();
        String toggleText = currentLang.equals("es") ? 
            (paused ? "Reanudar Tiempo" : "Pausar Tiempo") :
            (paused ? "Resume Time" : "Pause Time");
        String status = currentLang.equals("es") ? 
            (paused ? "§cPausado" : "§aActivo") :
            (paused ? "§cPaused" : "§aActive");
        
        // Red concrete means paused, lime means running.
        Material material = paused ? Material.RED_CONCRETE : Material.LIME_CONCRETE;
        
        String cacheKey = "timetoggle_" + currentLang + "_" + paused;
        return createAndCacheItem(cacheKey, material, "§d§l" + toggleText,
                Arrays.asList((currentLang.equals("es") ? "§7Estado: " : "§7Status: ") + status,
                    currentLang.equals("es") ? "§7Click para cambiar" : "§7Click to change"));
    }
    
    private ItemStack createLanguageItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        // The name of the language a toggle would switch to, shown as its target.
        String otherLang = plugin.getLanguageManager().getOtherLanguageName();
        String languageText = currentLang.equals("es") ? "Idioma: " : "Language: ";
        String currentText = currentLang.equals("es") ? "§7Idioma actual: §f" : "§7Current language: §f";
        String changeText = currentLang.equals("es") ? "§7Cambiar a: §f" : "§7Change to: §f";
        
        // Names come from the language manager, but only the language code keys the cache, so they
        // are read when the item is first built for that language.
        String cacheKey = "language_" + currentLang;
        return createAndCacheItem(cacheKey, Material.ENCHANTED_BOOK, 
                "§5§l" + languageText + plugin.getLanguageManager().getCurrentLanguageName(),
                Arrays.asList(
                    currentText + plugin.getLanguageManager().getCurrentLanguageName(),
                    changeText + otherLang,
                    currentLang.equals("es") ? "§7Click para cambiar idioma" : "§7Click to change language"
                ));
    }
    
    private ItemStack createCloseItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String closeText = currentLang.equals("es") ? "Cerrar GUI" : "Close GUI";
        String clickText = currentLang.equals("es") ? "§7Click para cerrar" : "§7Click to close";
        
        String cacheKey = "close_" + currentLang;
        return createAndCacheItem(cacheKey, Material.BARRIER, 
                "§c§l" + closeText,
                Arrays.asList(clickText));
    }
    
    // Items específicos para el menú de control de tiempo
    
    private ItemStack createTimeEnabledToggleItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        boolean enabled = plugin.isTimeControlEnabled();
        String toggleText = currentLang.equals("es") ? 
            "Control de Tiempo: " + (enabled ? "Activado" : "Desactivado") :
            "Time Control: " + (enabled ? "Enabled" : "Disabled");
        String actionText = currentLang.equals("es") ? 
            "§7Click para " + (enabled ? "desactivar" : "activar") :
            "§7Click to " + (enabled ? "disable" : "enable");
        
        // Lime means enabled, red disabled, and the flag is part of the key so each state is
        // cached per language.
        Material material = enabled ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
        
        String cacheKey = "time_enabled_" + currentLang + "_" + enabled;
        return createAndCacheItem(cacheKey, material, "§a§l" + toggleText,
                Arrays.asList(actionText));
    }
    
    private ItemStack createDayDurationItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String dayText = currentLang.equals("es") ? "Duración del Día: " : "Day Duration: ";
        String currentText = currentLang.equals("es") ? "§7Actual: " : "§7Current: ";
        
        // Lore shared in form with the night item; the shift hint "±5m" is the same text in both
        // languages.
        List<String> lore = Arrays.asList(
            currentText + formatTime(plugin.getDayDurationSeconds()),
            currentLang.equals("es") ? "§7Click izq: +30s" : "§7Left click: +30s",
            currentLang.equals("es") ? "§7Click der: -30s" : "§7Right click: -30s",
            currentLang.equals("es") ? "§7Shift+Click: ±5m" : "§7Shift+Click: ±5m"
        );
        
        // Seconds go into the key, so each duration has its own entry; for example 330 gives
        // "day_duration_en_330" with the name showing "5m 30s".
        String cacheKey = "day_duration_" + currentLang + "_" + plugin.getDayDurationSeconds();
        return createAndCacheItem(cacheKey, Material.SUNFLOWER, "§e§l" + dayText + formatTime(plugin.getDayDurationSeconds()),
                lore);
    }
    
    private ItemStack createNightDurationItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String nightText = currentLang.equals("es") ? "Duración de la Noche: " : "Night Duration: ";
        String currentText = currentLang.equals("es") ? "§7Actual: " : "§7Current: ";
        
        List<String> lore = Arrays.asList(
            currentText + formatTime(plugin.getNightDurationSeconds()),
            currentLang.equals("es") ? "§7Click izq: +30s" : "§7Left click: +30s",
            currentLang.equals("es") ? "§7Click der: -30s" : "§7Right click: -30s",
            currentLang.equals("es") ? "§7Shift+Click: ±5m" : "§7Shift+Click: ±5m"
        );
        
        // Keyed by night seconds the same way as the day item.
        String cacheKey = "night_duration_" + currentLang + "_" + plugin.getNightDurationSeconds();
        return createAndCacheItem(cacheKey, Material.LILY_PAD, "§9§l" + nightText + formatTime(plugin.getNightDurationSeconds()),
                lore);
    }
    
    private ItemStack createTransitionSpeedItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String speedText = currentLang.equals("es") ? "Velocidad: " : "Speed: ";
        String currentText = currentLang.equals("es") ? "§7Actual: " : "§7Current: ";
        String leftClick = currentLang.equals("es") ? "§7Click izq: +1" : "§7Left click: +1";
        String rightClick = currentLang.equals("es") ? "§7Click der: -1" : "§7Right click: -1";
        
        // Each speed from 1 to 20 can add its own key per language.
        String cacheKey = "transition_speed_" + currentLang + "_" + plugin.getTransitionSpeed();
        return createAndCacheItem(cacheKey, Material.FEATHER, 
                "§d§l" + speedText + plugin.getTransitionSpeed(),
                Arrays.asList(currentText + plugin.getTransitionSpeed(), leftClick, rightClick));
    }
    
    private ItemStack createSyncWorldsItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        boolean sync = plugin.isSyncAllWorlds();
        String syncText = currentLang.equals("es") ? 
            "Sincronizar Mundos: " + (sync ? "Sí" : "No") :
            "Sync Worlds: " + (sync ? "Yes" : "No");
        String actionText = currentLang.equals("es") ? 
            "§7Click para " + (sync ? "desactivar" : "activar") :
            "§7Click to " + (sync ? "disable" : "enable");
        
        // Ender pearl means sync is on, ender eye off.
        Material material = sync ? Material.ENDER_PEARL : Material.ENDER_EYE;
        
        String cacheKey = "sync_worlds_" + currentLang + "_" + sync;
        return createAndCacheItem(cacheKey, material, "§b§l" + syncText,
                Arrays.asList(actionText));
    }
    
    private ItemStack createStormPauseItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        boolean pause = plugin.isPauseDuringStorms();
        String pauseText = currentLang.equals("es") ? 
            "Pausar en Tormentas: " + (pause ? "Sí" : "No") :
            "Pause in Storms: " + (pause ? "Yes" : "No");
        String actionText = currentLang.equals("es") ? 
            "§7Click para " + (pause ? "desactivar" : "activar") :
            "§7Click to " + (pause ? "disable" : "enable");
        
        // Water bucket means pausing in storms is on, empty bucket off.
        Material material = pause ? Material.WATER_BUCKET : Material.BUCKET;
        
        String cacheKey = "storm_pause_" + currentLang + "_" + pause;
        return createAndCacheItem(cacheKey, material, "§7§l" + pauseText,
                Arrays.asList(actionText));
    }
    
    private ItemStack createForceDayItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String forceText = currentLang.equals("es") ? "Forzar Día" : "Force Day";
        String clickText = currentLang.equals("es") ? "§7Click para forzar día" : "§7Click to force day";
        
        // Fixed text, keyed by language; the force-night item below follows the same pattern.
        String cacheKey = "force_day_" + currentLang;
        return createAndCacheItem(cacheKey, Material.TORCH, "§e§l" + forceText,
                Arrays.asList(clickText));
    }
    
    private ItemStack createForceNightItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String forceText = currentLang.equals("es") ? "Forzar Noche" : "Force Night";
        String clickText = currentLang.equals("es") ? "§7Click para forzar noche" : "§7Click to force night";
        
        String cacheKey = "force_night_" + currentLang;
        return createAndCacheItem(cacheKey, Material.SOUL_TORCH, "§9§l" + forceText,
                Arrays.asList(clickText));
    }
    
    private ItemStack createPauseResumeItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        boolean paused = plugin.isTimeControlPaused();
        String pauseText = currentLang.equals("es") ? 
            (paused ? "Reanudar" : "Pausar") :
            (paused ? "Resume" : "Pause");
        String statusText = currentLang.equals("es") ? 
            "§7Estado: " + (paused ? "§cPausado" : "§aActivo") :
            "§7Status: " + (paused ? "§cPaused" : "§aActive");
        
        // Paused shows lime dye with "Resume"; running shows red dye with "Pause", so the name
        // matches the action a click performs.
        Material material = paused ? Material.LIME_DYE : Material.RED_DYE;
        
        String cacheKey = "pause_resume_" + currentLang + "_" + paused;
        return createAndCacheItem(cacheKey, material, "§d§l" + pauseText,
                Arrays.asList(statusText));
    }
    
    private ItemStack createCurrentTimeStatusItem() {
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        String statusText = currentLang.equals("es") ? "Estado Actual" : "Current Status";
        String updateText = currentLang.equals("es") ? "§7Click para actualizar" : "§7Click to update";
        
        // With control off, a cached gray dye replaces the live status.
        if (!plugin.isTimeControlEnabled()) {
            String disabledText = currentLang.equals("es") ? "§7Control desactivado" : "§7Control disabled";
            String cacheKey = "current_status_disabled_" + currentLang;
            return createAndCacheItem(cacheKey, Material.GRAY_DYE, "§7" + statusText,
                    Arrays.asList(disabledText));
        }
        
        // Mostrar estado del primer mundo habilitado
        String firstWorld = plugin.getEnabledWorlds().iterator().hasNext() ? 
            plugin.getEnabledWorlds().iterator().next() : null;
        
        // The two iterator calls each start from the first element of the enabled set, so while
        // the set is unchanged they agree on the same world. The result skips the cache because
        // the status text changes.
        if (firstWorld != null) {
            String timeStatus = plugin.getTimeStatus(firstWorld);
            return createItem(Material.COMPASS, "§6§l" + statusText,
                    Arrays.asList("§7" + firstWorld + ":", "§b" + timeStatus, updateText));
        } else {
            // With no enabled worlds, a fixed cached item per language is returned instead.
            String cacheKey = "current_status_no_worlds_" + currentLang;
            return createAndCacheItem(cacheKey, Material.COMPASS, "§6§l" + statusText,
                    Arrays.asList(currentLang.equals("es") ? "§7Sin mundos habilitados" : "§7No enabled worlds"));
        }
    }
    
    /**
     * Public; called at the start of each open method, by the close handler, and after a handler
     * error.
     */
    public void forceCleanup(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Limpieza optimizada
        GuiData removed = activeGuis.remove(uuid);
        
        // Limpiar GUIs expirados ocasionalmente
        if (removed != null && removed.isExpired()) {
            // The full sweep runs only when the record just removed was itself expired, so expired
            // records of other players are removed lazily.
            cleanExpiredGuis();
        }
        
        // Limpiar cursor rápidamente
        if (player.isOnline()) {
            try {
                // Setting the cursor to null discards what the player was holding on it, and
                // updateInventory resends the view; any exception is logged as a warning without
                // its stack trace.
                player.setItemOnCursor(null);
                player.updateInventory();
            } catch (Exception e) {
                plugin.getLogger().warning("Error limpiando cursor optimizado de " + player.getName());
            }
        }
    }
    
    /**
     * Limpia GUIs expirados para mejor rendimiento de memoria
     */
    private void cleanExpiredGuis() {
        // Every expired entry is removed whether or not its player is online; the lookup only
        // decides whether to log the offline message. An expired entry of an online player returns
        // true silently, and an entry within the limit returns false and stays.
        activeGuis.entrySet().removeIf(entry -> {
            GuiData guiData = entry.getValue();
            boolean expired = guiData.isExpired();
            
            if (expired) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player == null || !player.isOnline()) {
                    plugin.getLogger().info("§a[GUI] Limpiando GUI expirado para jugador desconectado");
                    return true;
                }
            }
            
            return expired;
        });
    }
    
    // Método auxiliar optimizado para crear items
    private ItemStack createItem(Material material, String name, List<String> lore) {
        // Shared builder for uncached and cached items alike; a null lore leaves the item's
        // default lore in place.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta gives null for materials without metadata, such as air; the stack is then
        // returned with no name.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Método auxiliar para formatear tiempo (optimizado)
     */
    private String formatTime(int seconds) {
        // Examples: 330 gives "5m 30s", 60 gives "1m 0s", and 45 gives "45s" because the minute
        // part is zero. Negative input such as -30 also has a zero minute part and prints "-30s".
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        
        if (minutes > 0) {
            return minutes + "m " + remainingSeconds + "s";
        } else {
            return seconds + "s";
        }
    }
    
    /**
     * Debug optimizado con información de rendimiento
     */
    public void debugInfo(Player player) {
        // Sends a report to the given player without checking permissions: the player's record,
        // the sizes of the three maps, the time since the last cache check, the language and time
        // settings, and the holder of the open view.
        UUID uuid = player.getUniqueId();
        String currentLang = plugin.getLanguageManager().getCurrentLanguage();
        
        player.sendMessage("§6=== GUI Debug v5.0 Optimizado Multi-idioma ===");
        
        GuiData guiData = activeGuis.get(uuid);
        if (guiData != null) {
            player.sendMessage("§eGUI Activa: §a" + guiData.menuType);
            player.sendMessage("§eInventario: §a" + (guiData.inventory != null ? "Válido" : "Nulo"));
            // Age in milliseconds since the record was last replaced, which is reset by each
            // handled click.
            player.sendMessage("§eCreated: §a" + (System.currentTimeMillis() - guiData.createdTime) + "ms ago");
            player.sendMessage("§eExpirado: §a" + (guiData.isExpired() ? "Sí" : "No"));
        } else {
            player.sendMessage("§eGUI Activa: §cNinguna");
        }
        
        // Estadísticas de rendimiento optimizado
        player.sendMessage("§6=== Estadísticas de Rendimiento ===");
        player.sendMessage("§eGUIs activos: §a" + activeGuis.size());
        player.sendMessage("§eItems en cache: §a" + itemCache.size());
        player.sendMessage("§eInventarios en pool: §a" + inventoryPool.size());
        // The constructor's preload already set the stamp, so this is the time since construction
        // or since the last interval check.
        player.sendMessage("§eÚltima limpieza de cache: §a" + (System.currentTimeMillis() - lastCacheCleanup) + "ms ago");
        
        player.sendMessage("§eIdioma actual: §a" + plugin.getLanguageManager().getCurrentLanguageName() + " (" + currentLang + ")");
        player.sendMessage("§eControl de tiempo: §a" + (plugin.isTimeControlEnabled() ? "Activado" : "Desactivado"));
        player.sendMessage("§ePermisos Admin: " + (player.hasPermission("unitysleep.admin") ? "§aSí" : "§cNo"));
        
        // This reads the holder of the view actually open, independent of whether activeGuis still
        // has a record.
        if (player.getOpenInventory() != null && 
            player.getOpenInventory().getTopInventory().getHolder() instanceof UnitySleepHolder) {
            UnitySleepHolder holder = (UnitySleepHolder) player.getOpenInventory().getTopInventory().getHolder();
            player.sendMessage("§eHolder detectado: §a" + holder.getMenuType());
        }
        
        // Información de tiempo si está habilitado
        if (plugin.isTimeControlEnabled()) {
            player.sendMessage("§6=== Debug Control de Tiempo Optimizado ===");
            player.sendMessage("§eDía: §a" + formatTime(plugin.getDayDurationSeconds()));
            player.sendMessage("§eNoche: §a" + formatTime(plugin.getNightDurationSeconds()));
            player.sendMessage("§eVelocidad: §a" + plugin.getTransitionSpeed());
            player.sendMessage("§ePausado: §a" + (plugin.isTimeControlPaused() ? "Sí" : "No"));
        }
        
        // Información de optimizaciones aplicadas
        player.sendMessage("§6=== Optimizaciones Aplicadas ===");
        // Fixed text lines; they report no measured state.
        player.sendMessage("§a✓ Cache de items para reducir creación");
        player.sendMessage("§a✓ Pool de inventarios para reutilización");
        player.sendMessage("§a✓ Limpieza automática de GUIs expirados");
        player.sendMessage("§a✓ Actualización selectiva de items");
        player.sendMessage("§a✓ Procesamiento por lotes optimizado");
    }
    
    /**
     * Método público para obtener estadísticas de rendimiento
     */
    public Map<String, Object> getPerformanceStats() {
        // A new map per call, filled with current sizes, the cleanup stamp in epoch milliseconds
        // and the interval; callers may keep or change it without touching this object.
        Map<String, Object> stats = new ConcurrentHashMap<>();
        
        stats.put("active_guis", activeGuis.size());
        stats.put("cached_items", itemCache.size());
        stats.put("inventory_pool_size", inventoryPool.size());
        stats.put("last_cache_cleanup", lastCacheCleanup);
        stats.put("cache_cleanup_interval", CACHE_CLEANUP_INTERVAL);
        
        // Contar GUIs por tipo
        Map<String, Integer> guisByType = new ConcurrentHashMap<>();
        // Counts records per menu type; for example two main-menu records and one stats record
        // give {MAIN_MENU=2, STATS_MENU=1}.
        for (GuiData gui : activeGuis.values()) {
            guisByType.merge(gui.menuType, 1, Integer::sum);
        }
        // Stored as a nested map under "guis_by_type"; types with no records are absent rather
        // than zero.
        stats.put("guis_by_type", guisByType);
        
        return stats;
    }
}
