/*
 * Bukkit plugin entry point that, once B.beforeEnable allows it, reads Settings from the config,
 * builds the activity tracker, audit log, alerts, incident tracker, chunk guard and analyzer,
 * registers the listeners and the command, and schedules tick to run every server tick. Each tick
 * runs the chunk guard and the analyzer, and every twentieth tick also refreshes ServerMetrics and
 * ticks the incident tracker. The metrics and settings fields are volatile and replaced as whole
 * objects, so readers on other threads see one complete snapshot.
 */
package x.y;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class f extends JavaPlugin {
    private volatile ServerMetrics metrics = ServerMetrics.initial();
    private volatile Settings settings;
    private ActivityTracker activityTracker;
    private AuditLogger auditLog;
    private AlertPresenter alertService;
    private IncidentTracker incidentManager;
    private ChunkGuard mitigationService;
    private ChunkAnalyzer analyzer;
    private BukkitTask tickTask;
    private long enabledAtMillis;
    private int overloadSeconds;

    @Override
    public void onEnable() {
        // A refusal returns before any field is set, leaving tickTask and auditLog null, which
        // onDisable's null checks allow for.
        if (!B.beforeEnable(this)) return;
        saveDefaultConfig();
        settings = Settings.from(getConfig());
        enabledAtMillis = System.currentTimeMillis();
        activityTracker = new ActivityTracker(settings);
        auditLog = new AuditLogger(this);
        alertService = new AlertPresenter(this);
        incidentManager = new IncidentTracker(this, alertService, auditLog);
        mitigationService = new ChunkGuard(this);
        analyzer = new ChunkAnalyzer(this, activityTracker, incidentManager);
        Bukkit.getPluginManager().registerEvents(activityTracker, this);
        Bukkit.getPluginManager().registerEvents(mitigationService, this);
        PluginCommand command = getCommand(H.d("", 120924950));
        if (command == null) throw new IllegalStateException(H.d("", -1318228788));
        AetherCommand executor = new AetherCommand(this, analyzer, incidentManager, mitigationService, alertService);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
        // Metrics are computed once before the timer starts, so the field reflects the live server
        // before the first twentieth tick.
        updateMetrics();
        // The timer first runs after one tick and then repeats every tick.
        tickTask = Bukkit.getScheduler().runTaskTimer(this, this::tick, 1L, 1L);
        getLogger().info(H.d("", -911120729));
        getLogger().info(H.d("", -975756932));
        if (!H.d("", 1806240886).equals(Bukkit.getMinecraftVersion())) {
            getLogger().warning("Плагин собран для Paper/Purpur 1.21.1, сервер сообщает " + Bukkit.getMinecraftVersion());
        }
    }

    private void tick() {
        // B.allowCoreTick can skip a whole tick, including the metrics refresh.
        if (!B.allowCoreTick()) return;
        int tick = Bukkit.getCurrentTick();
        if (tick % 20 == 0) {
            updateMetrics();
            incidentManager.tick();
        }
        mitigationService.tick(tick);
        analyzer.tick(tick);
    }

    private void updateMetrics() {
        double[] tps = Bukkit.getTPS();
        double mspt = Bukkit.getAverageTickTime();
        // Overload is only counted once the warmup period after enabling has passed.
        boolean warm = System.currentTimeMillis() - enabledAtMillis >= settings.warmupSeconds() * 1000L;
        // overloadSeconds rises by one per overloaded sample, up to 3600, and falls by two
        // otherwise, down to zero: ten overloaded samples followed by three normal ones leave it
        // at 10 - 6 = 4.
        if (warm && (mspt >= settings.overloadMspt() || tps.length > 0 && tps[0] <= settings.overloadTps())) {
            overloadSeconds = Math.min(3600, overloadSeconds + 1);
        } else {
            overloadSeconds = Math.max(0, overloadSeconds - 2);
        }
        // Missing TPS averages default to 20.0.
        metrics = new ServerMetrics(tps.length > 0 ? tps[0] : 20.0, tps.length > 1 ? tps[1] : 20.0, tps.length > 2 ? tps[2] : 20.0, mspt, Bukkit.getOnlinePlayers().size(), overloadSeconds);
    }

    /**
     * The server counts as under load when the latest MSPT reaches the extreme threshold, or when
     * the overload counter reaches the confirmation count.
     */
    public boolean isUnderLoad() { return metrics.mspt() >= settings.extremeMspt() || metrics.overloadSeconds() >= settings.overloadConfirmSeconds(); }

    public void reloadPluginSettings() {
        reloadConfig();
        // The new Settings object is published before the tracker and the analyzer are told about
        // it.
        settings = Settings.from(getConfig());
        activityTracker.updateSettings(settings);
        analyzer.updateSettings();
    }

    public void broadcastResolution(Incident incident, String admin, String note) {
        TextComponent message = Component.text("[AetherLagGuard] " + incident.id() + " решён пользователем " + admin + ": " + note, NamedTextColor.GREEN);
        // Only online players holding the alert permission and the console receive the resolution
        // message.
        for (Player player : Bukkit.getOnlinePlayers()) if (player.hasPermission(settings.alertPermission())) player.sendMessage(message);
        Bukkit.getConsoleSender().sendMessage(message);
    }

    public Settings settings() { return settings; }
    public ServerMetrics metrics() { return metrics; }

    @Override
    public void onDisable() {
        // B.shutdown runs even when onEnable returned early.
        B.shutdown();
        if (tickTask != null) tickTask.cancel();
        if (auditLog != null) auditLog.close();
    }
}
