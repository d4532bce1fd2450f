/*
 * Holds the current license state for a Bukkit plugin in static fields and gates features on it.
 * beforeEnable must run first: it loads settings, derives a machine fingerprint, restores any
 * cached token, registers the command handler, runs a first online check and starts a periodic
 * background refresh. Each check replaces the volatile snapshot, which allowCoreTick and
 * allowCommand read without locking, while refreshInternal is synchronized so heartbeat and
 * command refreshes don't interleave. When the online check fails, a locally stored token is used
 * instead if it still verifies and is operational.
 */
package x.y;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class B {
    /**
     * First arguments accepted while the state is operational but not active.
     */
    private static final Set<String> TRIAL_COMMANDS = Set.of(H.d("", -366778260), H.d("", -1283583194), H.d("", -45046648), H.d("", -1056157442), H.d("", 843249281));
    /**
     * Makes initialize run once, so a repeated beforeEnable keeps the existing config, store and
     * client.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern(H.d("", 625681784)).withZone(ZoneId.systemDefault());

    private static volatile JavaPlugin plugin;
    private static volatile A config;
    private static volatile String fingerprint = "";
    private static volatile LocalLicenseStore store;
    private static volatile LicenseApiClient api;
    /**
     * Starts locked, so every gate denies until a verified state replaces it.
     */
    private static volatile C snapshot = C.locked(H.d("", -368418400));
    private static volatile ScheduledExecutorService heartbeat;

    private B() {}

    /**
     * Returns whether the state is operational after the first check. On any exception the
     * snapshot is locked with the error text, and command registration is tried again so the
     * command still exists.
     */
    public static boolean beforeEnable(JavaPlugin javaPlugin) {
        plugin = javaPlugin;
        try {
            initialize();
            registerCommand();
            boolean ok = refreshInternal(false);
            printBanner(ok);
            startHeartbeat();
            return ok;
        } catch (Exception ex) {
            snapshot = C.locked("\u041e\u0448\u0438\u0431\u043a\u0430 \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0438 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438: " + ex.getMessage());
            plugin.getLogger().severe("[AetherLicense] " + snapshot.message());
            try { registerCommand(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Expiry is evaluated against the current time on every call, so a state can stop being
     * operational between refreshes.
     */
    public static boolean allowCoreTick() {
        return snapshot.operational(Instant.now().getEpochSecond());
    }

    public static boolean allowCommand(CommandSender sender, String[] args) {
        long now = Instant.now().getEpochSecond();
        // A single read keeps both checks on the same state even if the heartbeat replaces the
        // snapshot meanwhile.
        C current = snapshot;
        if (!current.operational(now)) {
            sender.sendMessage(H.d("", 729480645));
            sender.sendMessage(H.d("", -606042387));
            return false;
        }
        // Active states allow every subcommand; otherwise only trial subcommands pass, and an
        // empty argument list is treated as a fixed default name.
        if (current.isActive()) return true;
        String sub = args == null || args.length == 0 ? H.d("", 1113160834) : args[0].toLowerCase(Locale.ROOT);
        if (TRIAL_COMMANDS.contains(sub)) return true;
        sender.sendMessage(H.d("", -1490832444));
        sender.sendMessage(H.d("", -1198477068));
        sender.sendMessage(H.d("", -1384082297));
        return false;
    }

    static void sendStatus(CommandSender sender) {
        C s = snapshot;
        long now = Instant.now().getEpochSecond();
        sender.sendMessage(H.d("", -1848586905));
        sender.sendMessage(H.d("", -1880848497));
        sender.sendMessage("\u00a77\u0421\u0442\u0430\u0442\u0443\u0441: " + statusColor(s.status()) + s.status());
        sender.sendMessage("\u00a77Server ID: \u00a7f" + shortFingerprint());
        sender.sendMessage("\u00a77\u0421\u0435\u0440\u0432\u0435\u0440 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0439: \u00a7f" + (config == null ? H.d("", -237681285) : config.serverUrl()));
        if (s.isTrial()) {
            sender.sendMessage("\u00a77\u041f\u0440\u043e\u0431\u043d\u044b\u0439 \u043f\u0435\u0440\u0438\u043e\u0434 \u0434\u043e: \u00a7f" + DATE.format(Instant.ofEpochSecond(s.entitlementUntil())));
            // daysRemaining rounds up, and shows -1 when no entitlement end is set.
            sender.sendMessage("\u00a77\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c: \u00a7e" + s.daysRemaining(now) + "");
        } else if (s.isActive()) {
            sender.sendMessage("\u00a77\u0412\u043b\u0430\u0434\u0435\u043b\u0435\u0446: \u00a7f" + (s.customer().isBlank() ? H.d("", 1751680270) : s.customer()));
            sender.sendMessage(H.d("", 1461364851));
        }
        if (!s.message().isBlank()) {
            sender.sendMessage("\u00a77\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435: \u00a7f" + s.message());
        }
        sender.sendMessage(H.d("", -613060413));
    }

    /**
     * The returned token is verified against the product and fingerprint before anything is
     * stored. A verified but non-active result still replaces the snapshot yet leaves the stored
     * key and token untouched, while an exception leaves the snapshot as it was.
     */
    static void activate(CommandSender sender, String key) {
        sender.sendMessage(H.d("", 708689519));
        try {
            String token = api.activate(fingerprint, pluginVersion(), key);
            C result = LicenseCrypto.verifyToken(token, config.product(), fingerprint);
            if (!result.isActive()) {
                snapshot = result;
                sender.sendMessage("\u00a7c\u0410\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0430: " + result.message());
                return;
            }
            store.licenseKey(key);
            store.token(token);
            snapshot = result;
            sender.sendMessage(H.d("", -1592630650));
            sender.sendMessage(H.d("", 1850575236));
        } catch (Exception ex) {
            sender.sendMessage("\u00a7c\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438: " + safe(ex));
        }
    }

    static void refresh(CommandSender sender) {
        try {
            boolean ok = refreshInternal(true);
            sender.sendMessage(ok ? H.d("", 948109265) : "\u00a7c\u041b\u0438\u0446\u0435\u043d\u0437\u0438\u044f \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430: " + snapshot.message());
        } catch (Exception ex) {
            sender.sendMessage("\u00a7c\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c: " + safe(ex));
        }
    }

    /**
     * Clearing the key first makes the following refresh request a trial instead of checking a
     * key.
     */
    static void deactivate(CommandSender sender) {
        store.clearKey();
        try {
            refreshInternal(true);
            sender.sendMessage(H.d("", -1688910264));
        } catch (Exception ex) {
            // Reached only if refreshInternal throws before its own fallback handling, such as
            // when reading the stored key fails.
            snapshot = C.locked(H.d("", -1709190841));
            sender.sendMessage(H.d("", -501273280));
        }
    }

    public static String shortFingerprint() {
        return MachineFingerprint.shortId(fingerprint);
    }

    public static void shutdown() {
        ScheduledExecutorService service = heartbeat;
        heartbeat = null;
        if (service != null) service.shutdownNow();
    }

    /**
     * The order matters: the fingerprint needs the configured product, the store is keyed by
     * folder and fingerprint, and the cached token is verified before any network call so a state
     * exists even if the first online check fails. A cached token that fails verification locks
     * the snapshot, and an empty one keeps the initial locked state.
     */
    private static void initialize() throws Exception {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        Path folder = plugin.getDataFolder().toPath();
        config = A.load(folder);
        fingerprint = MachineFingerprint.create(config.product());
        store = new LocalLicenseStore(folder, fingerprint);
        api = new LicenseApiClient(config);
        String cached = store.token();
        if (!cached.isBlank()) {
            try {
                snapshot = LicenseCrypto.verifyToken(cached, config.product(), fingerprint);
            } catch (Exception ignored) {
                snapshot = C.locked(H.d("", -170466887));
            }
        }
    }

    private static void registerCommand() {
        // Bukkit returns null for a command not declared by the plugin, so this logs and leaves
        // the command unhandled.
        PluginCommand command = plugin.getCommand(H.d("", 780315039));
        if (command == null) {
            plugin.getLogger().severe(H.d("", 570030534));
            return;
        }
        LicenseCommand handler = new LicenseCommand();
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    /**
     * With no stored key a trial is requested, otherwise the key is checked. The token is stored
     * only after it verifies, and the result is whether it is operational now, so a verified but
     * expired token returns false.
     */
    private static synchronized boolean refreshInternal(boolean manual) throws Exception {
        String key = store.licenseKey();
        try {
            String token = key.isBlank() ? api.startTrial(fingerprint, pluginVersion()) : api.check(fingerprint, pluginVersion(), key);
            C result = LicenseCrypto.verifyToken(token, config.product(), fingerprint);
            store.token(token);
            snapshot = result;
            return result.operational(Instant.now().getEpochSecond());
        } catch (Exception ex) {
            // API unreachable or rejected: fall back to the cached token if it is still valid
            String cached = store.token();
            if (!cached.isBlank()) {
                try {
                    C result = LicenseCrypto.verifyToken(cached, config.product(), fingerprint);
                    // If this cached state is not operational, the lock below overwrites it, so
                    // only a still-usable cached token survives.
                    snapshot = result;
                    if (result.operational(Instant.now().getEpochSecond())) {
                        plugin.getLogger().warning(H.d("", -1034404801));
                        return true;
                    }
                } catch (Exception ignored) {}
            }
            // Reached when there is no cached token, it fails verification, or it is no longer
            // operational; the message carries the original API error.
            snapshot = C.locked("\u041d\u0435\u0442 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u043e\u0442\u0432\u0435\u0442\u0430 API: " + safe(ex));
            return false;
        }
    }

    /**
     * The delay is measured from the end of each run, the first run waits one full interval, and
     * the configured 1..24 hours keeps it positive. A daemon thread does not keep the JVM alive.
     */
    private static void startHeartbeat() {
        if (heartbeat != null) return;
        heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, H.d("", 269009083));
            thread.setDaemon(true);
            return thread;
        });
        heartbeat.scheduleWithFixedDelay(() -> {
            try {
                if (!refreshInternal(true)) {
                    plugin.getLogger().severe("[AetherLicense] \u041b\u0438\u0446\u0435\u043d\u0437\u0438\u044f \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u0430: " + snapshot.message());
                }
            } catch (Throwable ex) {
                plugin.getLogger().warning("[AetherLicense] Heartbeat: " + safe(ex));
            }
        }, config.checkIntervalHours(), config.checkIntervalHours(), TimeUnit.HOURS);
    }

    /**
     * Reflectively calls a no-argument method on the plugin and another on its result; any failure
     * yields a fixed fallback string.
     */
    private static String pluginVersion() {
        try {
            Object description = plugin.getClass().getMethod(H.d("", -480374950)).invoke(plugin);
            return String.valueOf(description.getClass().getMethod(H.d("", -264863008)).invoke(description));
        } catch (Exception ignored) {
            return H.d("", 480503889);
        }
    }

    private static void printBanner(boolean ok) {
        C s = snapshot;
        plugin.getLogger().info(H.d("", -659351910));
        plugin.getLogger().info(H.d("", 1657675120));
        plugin.getLogger().info(" Server ID: " + shortFingerprint());
        plugin.getLogger().info(" Status: " + s.status());
        if (s.isTrial()) plugin.getLogger().info(" Trial until: " + DATE.format(Instant.ofEpochSecond(s.entitlementUntil())));
        if (!ok) plugin.getLogger().severe(H.d("", 165762729));
        plugin.getLogger().info(H.d("", -778834414));
    }

    private static String statusColor(String status) {
        if (status.equals(H.d("", -362516294))) return H.d("", -600059461);
        if (status.equals(H.d("", 558224051))) return H.d("", -644858690);
        // Any status not matched above gets this third code.
        return H.d("", 2019825527);
    }

    /**
     * Uses the class name when the message is null or blank and replaces line breaks so the text
     * stays on one line.
     */
    private static String safe(Throwable ex) {
        String msg = ex.getMessage();
        if (msg == null || msg.isBlank()) msg = ex.getClass().getSimpleName();
        return msg.replace('\n', ' ').replace('\r', ' ');
    }
}
