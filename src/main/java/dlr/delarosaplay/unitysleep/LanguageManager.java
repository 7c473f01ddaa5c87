/*
 * Loads chat messages for Spanish and English from the plugin configuration, turns their '&' color
 * codes into Minecraft formatting, and hands them out by key. A missing key falls back to Spanish,
 * and then to a visible placeholder. loadMessages fills a per-language map from the
 * "messages.<language>" sections and picks the active language from the "language" setting; the
 * constructor runs it once, and message text changes only when it runs again. Lookups go through
 * one shared string cache that also holds formatted results, durations, and day, night and on/off
 * words under prefixed keys. That cache is emptied and refilled whenever setLanguage switches and
 * saves the language.
 */
package dlr.delarosaplay.unitysleep;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * LanguageManager ULTRA-OPTIMIZADO v2.0
 * 
 * Mejoras implementadas:
 * - Cache de mensajes traducidos con invalidación inteligente
 * - Pre-compilación de códigos de color para mejor rendimiento
 * - Fallback chain optimizado
 * - Thread safety mejorado
 */
public class LanguageManager {
    
    private final UnitySleep plugin;
    /**
     * Starts as Spanish but is overwritten by loadMessages in the constructor; the shown code only
     * ever stores "es" or "en" here, and it is volatile so a switch made by setLanguage is seen by
     * threads reading it.
     */
    private volatile String currentLanguage = "es";
    
    // Cache multinivel de mensajes
    private final Map<String, Map<String, String>> messages = new ConcurrentHashMap<>();
    /**
     * Maps each raw configured string to its color-translated form; it is filled only while
     * loading, emptied at the start of every load, and emptied by cleanupCaches once it holds over
     * 200 entries.
     */
    private final Map<String, String> colorTranslationCache = new ConcurrentHashMap<>();
    /**
     * One flat cache for several kinds of entries, told apart by key shape: "lang:key" for plain
     * messages, "lang:key:arg" for single-argument formats, "lang:phase:", "lang:enabled:" and
     * "lang:toggle:" words, and "duration:N" strings, which carry no language prefix.
     */
    private final Map<String, String> frequentMessageCache = new ConcurrentHashMap<>();
    
    // Cache management inteligente
    private volatile long lastCacheCleanup = 0;
    /**
     * Ten minutes in milliseconds; because lastCacheCleanup starts at 0, the first getMessage call
     * that misses the cache runs cleanupCaches at once.
     */
    private final long CACHE_CLEANUP_INTERVAL = 600_000L; // 10 minutos
    
    // Constantes de idiomas
    public static final String SPANISH = "es";
    public static final String ENGLISH = "en";
    
    // Claves de mensajes principales (organizadas por frecuencia de uso)
    public static final String NIGHT_SKIPPED = "night-skipped";
    public static final String SLEEPING_STATUS = "sleeping-status";
    public static final String ONE_PLAYER_MODE = "one-player-mode";
    public static final String PLAYER_SLEPT = "player-slept";
    public static final String INSUFFICIENT_PLAYERS = "insufficient-players";
    public static final String NOT_NIGHT = "not-night";
    public static final String WRONG_WORLD = "wrong-world";
    public static final String NO_PERMISSION = "no-permission";
    public static final String CONFIG_RELOADED = "config-reloaded";
    public static final String MODE_CHANGED_PERCENTAGE = "mode-changed-percentage";
    public static final String MODE_CHANGED_ONE_PLAYER = "mode-changed-one-player";
    public static final String PERCENTAGE_CHANGED = "percentage-changed";
    public static final String DELAY_CHANGED = "delay-changed";
    public static final String WORLD_ENABLED = "world-enabled";
    public static final String WORLD_DISABLED = "world-disabled";
    public static final String STATS_UPDATED = "stats-updated";
    public static final String LANGUAGE_CHANGED = "language-changed";
    public static final String GUI_ERROR = "gui-error";
    public static final String GUI_CLEANED = "gui-cleaned";
    
    // Claves de control temporal
    public static final String TIME_CONTROL_ENABLED = "time-control-enabled";
    public static final String TIME_CONTROL_DISABLED = "time-control-disabled";
    public static final String DAY_DURATION_CHANGED = "day-duration-changed";
    public static final String NIGHT_DURATION_CHANGED = "night-duration-changed";
    public static final String TRANSITION_SPEED_CHANGED = "transition-speed-changed";
    public static final String TIME_SYNC_ENABLED = "time-sync-enabled";
    public static final String TIME_SYNC_DISABLED = "time-sync-disabled";
    public static final String TIME_PAUSED = "time-paused";
    public static final String TIME_RESUMED = "time-resumed";
    public static final String TIME_SET_DAY = "time-set-day";
    public static final String TIME_SET_NIGHT = "time-set-night";
    public static final String TIME_CURRENT_CYCLE = "time-current-cycle";
    
    // Claves de reloj personal
    public static final String CLOCK_ENABLED = "clock-enabled";
    public static final String CLOCK_DISABLED = "clock-disabled";
    public static final String CLOCK_PERSONAL_ENABLED = "clock-personal-enabled";
    public static final String CLOCK_PERSONAL_DISABLED = "clock-personal-disabled";
    public static final String CLOCK_NOT_AVAILABLE = "clock-not-available";
    public static final String CLOCK_ADMIN_ONLY = "clock-admin-only";
    
    // Claves de GUI (menos frecuentes, van al final)
    public static final String GUI_MAIN_TITLE = "gui-main-title";
    public static final String GUI_MAIN_SUBTITLE = "gui-main-subtitle";
    public static final String GUI_MODE_TITLE = "gui-mode-title";
    public static final String GUI_MODE_LORE = "gui-mode-lore";
    public static final String GUI_PERCENTAGE_TITLE = "gui-percentage-title";
    public static final String GUI_PERCENTAGE_LORE = "gui-percentage-lore";
    public static final String GUI_DELAY_TITLE = "gui-delay-title";
    public static final String GUI_DELAY_LORE = "gui-delay-lore";
    public static final String GUI_WORLDS_TITLE = "gui-worlds-title";
    public static final String GUI_WORLDS_LORE = "gui-worlds-lore";
    public static final String GUI_STATS_TITLE = "gui-stats-title";
    public static final String GUI_STATS_LORE = "gui-stats-lore";
    public static final String GUI_RELOAD_TITLE = "gui-reload-title";
    public static final String GUI_RELOAD_LORE = "gui-reload-lore";
    public static final String GUI_LANGUAGE_TITLE = "gui-language-title";
    public static final String GUI_LANGUAGE_LORE = "gui-language-lore";
    public static final String GUI_CLOSE_TITLE = "gui-close-title";
    public static final String GUI_CLOSE_LORE = "gui-close-lore";
    public static final String GUI_BACK_TITLE = "gui-back-title";
    public static final String GUI_BACK_LORE = "gui-back-lore";
    
    // Claves de GUI de control temporal
    public static final String GUI_TIME_CONTROL_TITLE = "gui-time-control-title";
    public static final String GUI_TIME_CONTROL_LORE = "gui-time-control-lore";
    public static final String GUI_DAY_DURATION_TITLE = "gui-day-duration-title";
    public static final String GUI_DAY_DURATION_LORE = "gui-day-duration-lore";
    public static final String GUI_NIGHT_DURATION_TITLE = "gui-night-duration-title";
    public static final String GUI_NIGHT_DURATION_LORE = "gui-night-duration-lore";
    public static final String GUI_TIME_SPEED_TITLE = "gui-time-speed-title";
    public static final String GUI_TIME_SPEED_LORE = "gui-time-speed-lore";
    public static final String GUI_TIME_TOGGLE_TITLE = "gui-time-toggle-title";
    public static final String GUI_TIME_TOGGLE_LORE = "gui-time-toggle-lore";
    
    // Mensajes frecuentemente usados para pre-cache
    private static final String[] FREQUENT_MESSAGES = {
        NIGHT_SKIPPED, SLEEPING_STATUS, ONE_PLAYER_MODE, PLAYER_SLEPT,
        NOT_NIGHT, WRONG_WORLD, NO_PERMISSION, TIME_PAUSED, TIME_RESUMED
    };
    
    /**
     * Constructor optimizado con pre-carga
     * 
     * @param plugin Instancia del plugin principal
     */
    public LanguageManager(UnitySleep plugin) {
        this.plugin = plugin;
        // Every other method reads messages and currentLanguage, so loading must finish before the
        // instance is used; loadMessages also fills the frequent cache itself.
        loadMessages();
        preloadFrequentMessages();
        
        plugin.getLogger().info("LanguageManager optimizado v2.0 inicializado con idioma: " + getCurrentLanguageName());
    }
    
    /**
     * OPTIMIZACIÓN: Pre-carga mensajes frecuentemente usados
     */
    private void preloadFrequentMessages() {
        // Only the current language's entries are stored, under "lang:key", the key getMessage
        // checks first. Keys with no text in the current language or the Spanish fallback come
        // back null and are skipped, so a missing key still reaches the placeholder path instead
        // of being cached.
        for (String messageKey : FREQUENT_MESSAGES) {
            String message = getMessageDirect(messageKey);
            if (message != null && !message.startsWith("§c[Mensaje no encontrado")) {
                frequentMessageCache.put(currentLanguage + ":" + messageKey, message);
            }
        }
        
        plugin.getLogger().info("Pre-cargados " + frequentMessageCache.size() + " mensajes frecuentes en cache");
    }
    
    /**
     * OPTIMIZADO: Carga mensajes con cache de colores optimizado
     */
    public void loadMessages() {
        // Limpiar caches existentes
        colorTranslationCache.clear();
        // All three caches are emptied before the config is read, so text from a previous load,
        // including cached formatted strings, cannot outlive a reload.
        frequentMessageCache.clear();
        messages.clear();
        
        FileConfiguration config = plugin.getConfig();
        String configLanguage = config.getString("language", SPANISH);
        
        // Validar idioma
        if (!SPANISH.equals(configLanguage) && !ENGLISH.equals(configLanguage)) {
            // Any value other than exactly "es" or "en" falls back to Spanish, since the
            // comparison is case-sensitive ("ES" or "english" both fail); the stored setting
            // itself is left as it was.
            plugin.getLogger().warning("Idioma no soportado: " + configLanguage + ". Usando español por defecto.");
            currentLanguage = SPANISH;
        } else {
            currentLanguage = configLanguage;
        }
        
        // Both languages are loaded whichever one is active, so setLanguage can switch without
        // reloading and English lookups can fall back to Spanish text. If a load throws, the error
        // is logged, the maps keep whatever was stored before the failure, and the frequent cache
        // stays empty.
        try {
            // Cargar mensajes por idioma con logging optimizado
            loadLanguageMessages(config, SPANISH);
            loadLanguageMessages(config, ENGLISH);
            
            plugin.getLogger().info("Mensajes optimizados cargados para idiomas: " + messages.keySet());
            plugin.getLogger().info("Idioma actual: " + getCurrentLanguageName());
            
            // Pre-cargar mensajes frecuentes
            preloadFrequentMessages();
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error cargando mensajes de idioma optimizados", e);
        }
    }
    
    /**
     * OPTIMIZACIÓN: Carga mensajes por idioma con traducción de colores optimizada
     */
    private void loadLanguageMessages(FileConfiguration config, String language) {
        // Reads "messages.es" or "messages.en"; when that section is absent the language gets no
        // entry in messages at all, and every lookup in it behaves as if the key were missing.
        ConfigurationSection languageSection = config.getConfigurationSection("messages." + language);
        
        if (languageSection != null) {
            Map<String, String> languageMessages = new ConcurrentHashMap<>();
            
            // getKeys(true) walks nested sections too, so a key inside a subsection is stored
            // under its dotted path, such as "gui.title"; subsection nodes fail isString and are
            // left out, as are numbers and lists.
            for (String key : languageSection.getKeys(true)) {
                if (languageSection.isString(key)) {
                    String rawMessage = languageSection.getString(key);
                    String translatedMessage = translateColorsOptimized(rawMessage);
                    // Messages are stored already translated, so no lookup path ever translates
                    // color codes again.
                    languageMessages.put(key, translatedMessage);
                }
            }
            
            messages.put(language, languageMessages);
            plugin.getLogger().info("Cargados " + languageMessages.size() + " mensajes para " + language);
        }
    }
    
    /**
     * Obtiene un mensaje directamente (sin cache) - útil para pre-carga
     */
    private String getMessageDirect(String key) {
        // Tries the active language first and then Spanish; when Spanish is active there is no
        // second try. The result is null when neither map has the key, which leaves the
        // placeholder decision to getMessage.
        Map<String, String> languageMessages = messages.get(currentLanguage);
        
        if (languageMessages != null && languageMessages.containsKey(key)) {
            return languageMessages.get(key);
        } else {
            // Fallback al español si no existe el mensaje
            if (!currentLanguage.equals(SPANISH)) {
                Map<String, String> spanishMessages = messages.get(SPANISH);
                if (spanishMessages != null && spanishMessages.containsKey(key)) {
                    return spanishMessages.get(key);
                }
            }
        }
        
        return null;
    }
    
    /**
     * OPTIMIZADO: Obtiene un mensaje con cache inteligente
     */
    public String getMessage(String key) {
        // Verificar cache frecuente primero
        String cacheKey = currentLanguage + ":" + key;
        // A hit here skips the cleanup check and both map lookups entirely.
        String cached = frequentMessageCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        // Limpieza periódica de cache
        long currentTime = System.currentTimeMillis();
        // Cleanup is driven by lookups rather than a timer: it runs only when a lookup misses the
        // cache and more than ten minutes have passed since the last run.
        if (currentTime - lastCacheCleanup > CACHE_CLEANUP_INTERVAL) {
            cleanupCaches();
            lastCacheCleanup = currentTime;
        }
        
        String message = getMessageDirect(key);
        
        // When neither language has the key, the result is a placeholder naming it, for example
        // "§c[Mensaje no encontrado: gui-error]". It is never cached here, and
        // preloadFrequentMessages also refuses text starting with that prefix.
        if (message != null) {
            // Cachear mensajes frecuentemente usados
            if (isFrequentMessage(key)) {
                frequentMessageCache.put(cacheKey, message);
            }
            return message;
        }
        
        // Último recurso - mensaje de error
        return "§c[Mensaje no encontrado: " + key + "]";
    }
    
    /**
     * Verifica si un mensaje es frecuentemente usado
     */
    private boolean isFrequentMessage(String key) {
        // Linear scan over the nine keys of FREQUENT_MESSAGES; an unknown or null key returns
        // false.
        for (String frequentKey : FREQUENT_MESSAGES) {
            if (frequentKey.equals(key)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * OPTIMIZADO: Obtiene un mensaje con placeholders optimizado
     */
    public String getMessage(String key, Object... args) {
        // The template comes from the single-argument getMessage, so it may be the missing-key
        // placeholder rather than real text.
        String message = getMessage(key);
        
        // Aplicar argumentos si existen
        if (args != null && args.length > 0) {
            try {
                // Para mensajes simples con un solo argumento, usar cache
                if (args.length == 1 && isSimpleArgument(args[0])) {
                    // For one String, Number or Boolean argument, the formatted text is cached
                    // under language, key and argument text; for example, key "percentage-changed"
                    // with 50 in English is stored as "en:percentage-changed:50".
                    String formatCacheKey = currentLanguage + ":" + key + ":" + args[0].toString();
                    String cachedFormatted = frequentMessageCache.get(formatCacheKey);
                    if (cachedFormatted != null) {
                        return cachedFormatted;
                    }
                    
                    String formatted = String.format(message, args);
                    // The size check counts every kind of entry in the shared cache, so once it
                    // holds 100 entries, new formatted strings are still returned but no longer
                    // stored.
                    if (frequentMessageCache.size() < 100) { // Limitar cache de formateo
                        frequentMessageCache.put(formatCacheKey, formatted);
                    }
                    return formatted;
                }
                
                // Two or more arguments, or one of another type, are formatted on every call
                // without caching.
                return String.format(message, args);
            } catch (Exception e) {
                // A bad template or mismatched argument, such as a %d given a String, lands here;
                // the caller gets the unformatted template, and only a warning is logged.
                plugin.getLogger().warning("Error formateando mensaje optimizado: " + key + " con argumentos: " + Arrays.toString(args));
                return message;
            }
        }
        
        return message;
    }
    
    /**
     * Verifica si un argumento es simple (String, Number, etc.)
     */
    private boolean isSimpleArgument(Object arg) {
        // A null argument fails all three instanceof tests, so it takes the uncached path and
        // toString is never called on it.
        return arg instanceof String || 
               arg instanceof Number || 
               arg instanceof Boolean;
    }
    
    /**
     * OPTIMIZACIÓN: Limpieza inteligente de caches
     */
    private void cleanupCaches() {
        // Limitar caches para evitar memory leaks
        if (colorTranslationCache.size() > 200) {
            // The color cache is dropped whole rather than trimmed; it is only read while loading,
            // so message lookups are unaffected.
            colorTranslationCache.clear();
            plugin.getLogger().info("Cache de colores limpiado");
        }
        
        // Past 150 entries, every key not prefixed with the active language is removed, which
        // includes every "duration:N" entry and anything left from another language; if the
        // current language alone holds more than 150, nothing is removed.
        if (frequentMessageCache.size() > 150) {
            // Mantener solo mensajes del idioma actual
            String currentPrefix = currentLanguage + ":";
            frequentMessageCache.entrySet().removeIf(entry -> !entry.getKey().startsWith(currentPrefix));
            plugin.getLogger().info("Cache de mensajes frecuentes limpiado");
        }
    }
    
    /**
     * Obtiene el código del idioma actual
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * OPTIMIZADO: Obtiene el nombre del idioma actual con switch pre-compilado
     */
    public String getCurrentLanguageName() {
        // The shown code only stores "es" or "en" in currentLanguage, so the default branch is
        // reached only for some other value.
        switch (currentLanguage) {
            case SPANISH: return "Español";
            case ENGLISH: return "English";
            default: return "Desconocido";
        }
    }
    
    /**
     * Obtiene el código del otro idioma disponible
     */
    public String getOtherLanguage() {
        // Any value other than "es" maps to "es", so with the two supported codes this flips "en"
        // to "es" and "es" to "en".
        return currentLanguage.equals(SPANISH) ? ENGLISH : SPANISH;
    }
    
    /**
     * Obtiene el nombre del otro idioma disponible
     */
    public String getOtherLanguageName() {
        switch (getOtherLanguage()) {
            case SPANISH: return "Español";
            case ENGLISH: return "English";
            default: return "Unknown";
        }
    }
    
    /**
     * OPTIMIZADO: Cambia el idioma del plugin manteniendo caches
     */
    public void setLanguage(String language) {
        // The argument must be non-null because equals is called on it. An unsupported code is
        // only logged and leaves the language, caches and configuration untouched, and choosing
        // the current language again does nothing.
        if (language.equals(SPANISH) || language.equals(ENGLISH)) {
            if (!currentLanguage.equals(language)) {
                this.currentLanguage = language;
                
                // Limpiar cache de mensajes frecuentes y re-cargar
                frequentMessageCache.clear();
                // Entries for the previous language become unreachable once the prefix changes, so
                // the cache is emptied and refilled for the new one; this also discards the
                // prefix-free duration strings.
                preloadFrequentMessages();
                
                // Guardar en configuración
                plugin.getConfig().set("language", language);
                // The value is set and the file written on the calling thread, the one every other
                // write to the shared configuration uses.
                plugin.saveConfig();
                
                plugin.getLogger().info("Idioma cambiado a: " + getCurrentLanguageName());
            }
        } else {
            plugin.getLogger().warning("Idioma no soportado: " + language);
        }
    }
    
    /**
     * Cambia automáticamente al otro idioma disponible
     */
    public void toggleLanguage() {
        // Goes through setLanguage, so the new choice is also written to the configuration file.
        setLanguage(getOtherLanguage());
    }
    
    /**
     * OPTIMIZADO: Traduce códigos de color con cache optimizado
     */
    private String translateColorsOptimized(String message) {
        // A null or empty configured value is stored as an empty string rather than null, so such
        // a key resolves to empty text instead of the missing-key placeholder.
        if (message == null || message.isEmpty()) {
            return "";
        }
        
        // Verificar cache de colores
        String cached = colorTranslationCache.get(message);
        // Identical raw strings under different keys or languages are translated only once per
        // load.
        if (cached != null) {
            return cached;
        }
        
        // Si ya tiene colores traducidos o no necesita traducción, devolver tal como está
        if (!message.contains("&")) {
            // Text without '&' is cached as it is, so strings already written with section-sign
            // codes pass through unchanged.
            colorTranslationCache.put(message, message);
            return message;
        }
        
        // translateAlternateColorCodes replaces '&' followed by a valid code character with the
        // section sign, so "&aHello" becomes "§aHello"; an '&' before any other character, as in
        // "Tom & Jerry", is kept.
        String translated = ChatColor.translateAlternateColorCodes('&', message);
        colorTranslationCache.put(message, translated);
        return translated;
    }
    
    // Métodos de conveniencia optimizados con cache
    
    public String getNoPermissionMessage() {
        return getMessage(NO_PERMISSION);
    }
    
    /**
     * This and the getters that follow only pass a fixed key to getMessage, so they share its
     * caching, Spanish fallback and placeholder behavior; keys in FREQUENT_MESSAGES, like this
     * one, are answered from the cache.
     */
    public String getNightSkippedMessage() {
        return getMessage(NIGHT_SKIPPED);
    }
    
    public String getSleepingStatusMessage() {
        return getMessage(SLEEPING_STATUS);
    }
    
    public String getOnePlayerModeMessage() {
        return getMessage(ONE_PLAYER_MODE);
    }
    
    public String getPlayerSleptMessage() {
        return getMessage(PLAYER_SLEPT);
    }
    
    // Métodos para control temporal
    
    public String getTimeControlEnabledMessage() {
        // Of the time-control keys, only time-paused and time-resumed are in FREQUENT_MESSAGES, so
        // the rest are looked up in the message maps on each call.
        return getMessage(TIME_CONTROL_ENABLED);
    }
    
    public String getTimeControlDisabledMessage() {
        return getMessage(TIME_CONTROL_DISABLED);
    }
    
    public String getDayDurationChangedMessage() {
        return getMessage(DAY_DURATION_CHANGED);
    }
    
    public String getNightDurationChangedMessage() {
        return getMessage(NIGHT_DURATION_CHANGED);
    }
    
    public String getTransitionSpeedChangedMessage() {
        return getMessage(TRANSITION_SPEED_CHANGED);
    }
    
    public String getTimeSyncEnabledMessage() {
        return getMessage(TIME_SYNC_ENABLED);
    }
    
    public String getTimeSyncDisabledMessage() {
        return getMessage(TIME_SYNC_DISABLED);
    }
    
    public String getTimePausedMessage() {
        return getMessage(TIME_PAUSED);
    }
    
    public String getTimeResumedMessage() {
        return getMessage(TIME_RESUMED);
    }
    
    public String getTimeSetDayMessage() {
        return getMessage(TIME_SET_DAY);
    }
    
    public String getTimeSetNightMessage() {
        return getMessage(TIME_SET_NIGHT);
    }
    
    public String getTimeCurrentCycleMessage() {
        return getMessage(TIME_CURRENT_CYCLE);
    }
    
    // Métodos para reloj personal
    
    public String getClockEnabledMessage() {
        // None of the clock keys is pre-cached, so each call reads the message maps and may
        // trigger the periodic cleanup.
        return getMessage(CLOCK_ENABLED);
    }
    
    public String getClockDisabledMessage() {
        return getMessage(CLOCK_DISABLED);
    }
    
    public String getClockPersonalEnabledMessage() {
        return getMessage(CLOCK_PERSONAL_ENABLED);
    }
    
    public String getClockPersonalDisabledMessage() {
        return getMessage(CLOCK_PERSONAL_DISABLED);
    }
    
    public String getClockNotAvailableMessage() {
        return getMessage(CLOCK_NOT_AVAILABLE);
    }
    
    public String getClockAdminOnlyMessage() {
        return getMessage(CLOCK_ADMIN_ONLY);
    }
    
    /**
     * Obtiene todos los idiomas disponibles
     */
    public String[] getAvailableLanguages() {
        // A new array is built on each call, so a caller changing it does not affect other
        // callers; its order matches getAvailableLanguageNames.
        return new String[]{SPANISH, ENGLISH};
    }
    
    /**
     * Obtiene todos los nombres de idiomas disponibles
     */
    public String[] getAvailableLanguageNames() {
        return new String[]{"Español", "English"};
    }
    
    /**
     * OPTIMIZADO: Formatea duración con cache y lógica mejorada
     * 
     * @param seconds Segundos a formatear
     * @return Duración formateada
     */
    public String formatDuration(int seconds) {
        // Cache para duraciones frecuentemente usadas
        String cacheKey = "duration:" + seconds;
        String cached = frequentMessageCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        // Example: 125 seconds gives 2 minutes with 5 left over, so "2m 5s"; 45 gives "45s"; 60
        // gives "1m 0s". Hours are not split out, so 3725 gives "62m 5s". A negative input never
        // has minutes above zero, so -90 prints as "-90s".
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        
        String currentLang = getCurrentLanguage();
        String result;
        
        // Both language branches build the same text, which is why the cache key can do without a
        // language prefix.
        if (currentLang.equals(SPANISH)) {
            if (minutes > 0) {
                result = minutes + "m " + remainingSeconds + "s";
            } else {
                result = seconds + "s";
            }
        } else { // English
            if (minutes > 0) {
                result = minutes + "m " + remainingSeconds + "s";
            } else {
                result = seconds + "s";
            }
        }
        
        // Cachear solo duraciones comunes (< 1 hora)
        if (seconds < 3600 && frequentMessageCache.size() < 100) {
            // Only values under 3600 are stored, and only while the shared cache holds fewer than
            // 100 entries of any kind.
            frequentMessageCache.put(cacheKey, result);
        }
        
        return result;
    }
    
    /**
     * OPTIMIZADO: Obtiene fase del tiempo con cache
     */
    public String getTimePhase(boolean isDay) {
        // Keyed by language and flag, so at most two entries per language exist, which is why no
        // size limit is checked.
        String cacheKey = currentLanguage + ":phase:" + isDay;
        String cached = frequentMessageCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        String currentLang = getCurrentLanguage();
        String result;
        
        if (currentLang.equals(SPANISH)) {
            result = isDay ? "Día" : "Noche";
        } else { // English
            result = isDay ? "Day" : "Night";
        }
        
        // Siempre cachear estas frases ya que se usan mucho
        frequentMessageCache.put(cacheKey, result);
        return result;
    }
    
    /**
     * OPTIMIZADO: Obtiene estado activado/desactivado con cache
     */
    public String getEnabledDisabled(boolean enabled) {
        // Same scheme as getTimePhase: two cached words per language, read back from the cache
        // after the first call.
        String cacheKey = currentLanguage + ":enabled:" + enabled;
        String cached = frequentMessageCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        String currentLang = getCurrentLanguage();
        String result;
        
        if (currentLang.equals(SPANISH)) {
            result = enabled ? "Activado" : "Desactivado";
        } else { // English
            result = enabled ? "Enabled" : "Disabled";
        }
        
        frequentMessageCache.put(cacheKey, result);
        return result;
    }
    
    /**
     * OPTIMIZADO: Obtiene acción de toggle con cache
     */
    public String getToggleAction(boolean current) {
        // Names the action that flips the given state: true (currently on) yields "desactivar" or
        // "disable", and false yields "activar" or "enable".
        String cacheKey = currentLanguage + ":toggle:" + current;
        String cached = frequentMessageCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        
        String currentLang = getCurrentLanguage();
        String result;
        
        if (currentLang.equals(SPANISH)) {
            result = current ? "desactivar" : "activar";
        } else { // English
            result = current ? "disable" : "enable";
        }
        
        frequentMessageCache.put(cacheKey, result);
        return result;
    }
    
    /**
     * Obtiene estadísticas de performance del LanguageManager
     * 
     * @return Mapa con métricas de performance
     */
    public Map<String, Object> getPerformanceStats() {
        // Builds a fresh map on each call; the values are read one after another, so they are not
        // taken together as one consistent snapshot.
        Map<String, Object> stats = new ConcurrentHashMap<>();
        
        stats.put("current_language", currentLanguage);
        stats.put("loaded_languages", messages.keySet().size());
        stats.put("color_cache_size", colorTranslationCache.size());
        stats.put("frequent_message_cache_size", frequentMessageCache.size());
        // Stays 0 until the first cleanup has run.
        stats.put("last_cache_cleanup", lastCacheCleanup);
        stats.put("cache_cleanup_interval", CACHE_CLEANUP_INTERVAL);
        
        // Estadísticas por idioma
        Map<String, Integer> messagesByLanguage = new ConcurrentHashMap<>();
        // Counts entries per loaded language; a language whose section was missing has no entry
        // here.
        for (Map.Entry<String, Map<String, String>> entry : messages.entrySet()) {
            messagesByLanguage.put(entry.getKey(), entry.getValue().size());
        }
        stats.put("messages_by_language", messagesByLanguage);
        
        return stats;
    }
    
    /**
     * Fuerza una limpieza manual de caches
     */
    public void clearCaches() {
        // Unlike loadMessages, this leaves the message maps as they are, so edits to the
        // configuration are not picked up. Only the frequent messages are restored afterwards, and
        // the color cache stays empty because it is only filled during loading.
        colorTranslationCache.clear();
        frequentMessageCache.clear();
        preloadFrequentMessages(); // Re-precargar mensajes frecuentes
        plugin.getLogger().info("Caches de LanguageManager limpiados manualmente");
    }
    
    /**
     * Verifica la salud del LanguageManager
     * 
     * @return true si todo funciona correctamente
     */
    public boolean isCacheHealthy() {
        // Counts as healthy when both caches are under limits set above their cleanup thresholds
        // (300 against 200 for colors, 200 against 150 for frequent entries) and at least one
        // language loaded; a load with only one language still counts as healthy.
        return colorTranslationCache.size() < 300 && 
               frequentMessageCache.size() < 200 && 
               !messages.isEmpty();
    }
}
