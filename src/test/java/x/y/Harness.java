/*
 * Builds a working plugin instance for tests. JavaPlugin.load creates the plugin object over the
 * given data folder, and reflection writes a Settings record and each service object into its
 * fields. The tracker and the guard are then registered as listeners, so events sent through the
 * plugin manager reach them. The constructor also points System.out at a buffer that console()
 * reads. close restores the stream, shuts the audit logger and waits for its executor, and clears
 * plugins and the world. Static helpers copy records with replaced components and read, write or
 * call declared members by reflection.
 */
package x.y;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads f through the stand-in as the host does, then builds and registers the parts as f.onEnable does past the licence gate. */
final class Harness implements AutoCloseable {
    final f plugin;
    /**
     * Created during field initialisation, before the constructor body runs, so at(), player() and
     * snapshot() can all use it.
     */
    final World world = Bukkit.createWorld("world");
    final ActivityTracker activity;
    final AuditLogger audit;
    final AlertPresenter alerts;
    final IncidentTracker incidents;
    final ChunkGuard guard;
    final ChunkAnalyzer analyzer;
    final AetherCommand command;
    /**
     * Everything printed to System.out after the constructor lands here; standardOut keeps the
     * real stream so close can put it back.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PrintStream standardOut = System.out;

    Harness(Path folder, Object... overrides) throws Exception {
        // The plugin is loaded with the test class loader over the temporary folder, so its data
        // folder, and with it audit.log, lives there.
        plugin = (f) JavaPlugin.load(Harness.class.getClassLoader(), folder.toFile());
        set(plugin, "settings", settings(overrides));
        activity = new ActivityTracker(plugin.settings());
        audit = new AuditLogger(plugin);
        alerts = new AlertPresenter(plugin);
        // Construction follows dependencies. Incidents need alerts and audit, the analyzer needs
        // activity and incidents, and the command needs four of the earlier objects, so reordering
        // these lines breaks compilation or passes nulls.
        incidents = new IncidentTracker(plugin, alerts, audit);
        guard = new ChunkGuard(plugin);
        analyzer = new ChunkAnalyzer(plugin, activity, incidents);
        command = new AetherCommand(plugin, analyzer, incidents, guard, alerts);
        set(plugin, "activityTracker", activity);
        set(plugin, "auditLog", audit);
        set(plugin, "alertService", alerts);
        set(plugin, "incidentManager", incidents);
        set(plugin, "mitigationService", guard);
        set(plugin, "analyzer", analyzer);
        // Only these two objects are listeners, so events fired by tests reach the activity
        // tracker and the guard and nothing else built here.
        Bukkit.getPluginManager().registerEvents(activity, plugin);
        Bukkit.getPluginManager().registerEvents(guard, plugin);
        // Autoflush is on and the charset is UTF-8, matching console(), so Cyrillic messages read
        // back intact at any moment.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    /** The defaults of Settings.from, with an audit file and an alert permission, then the overrides. */
    static Settings settings(Object... overrides) throws Exception {
        // Defaults come first and the overrides after them. with() applies every matching pair in
        // order, so a later pair wins: settings("auditFile", "x.log") ends with auditFile = x.log.
        List<Object> pairs = new ArrayList<>(List.of("auditFile", "audit.log", "alertPermission", "alerts"));
        pairs.addAll(List.of(overrides));
        return with(Settings.from(new YamlConfiguration()), pairs.toArray());
    }

    /** A copy of the record with the named components replaced: pairs of a component name and its value. */
    @SuppressWarnings("unchecked")
    static <T extends Record> T with(T record, Object... overrides) throws Exception {
        // Record components come in declaration order, which is also the canonical constructor's
        // parameter order, so the types array selects that constructor.
        RecordComponent[] components = record.getClass().getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            values[i] = components[i].getAccessor().invoke(record);
            // Names sit at even indexes and values right after them. A name matching no component
            // is ignored, and a boxed value such as Integer 0 is unboxed by newInstance for an int
            // component.
            for (int o = 0; o < overrides.length; o += 2) if (components[i].getName().equals(overrides[o])) values[i] = overrides[o + 1];
        }
        // The canonical constructor runs again, so any checks the record makes apply to the
        // replaced values too.
        return (T) record.getClass().getDeclaredConstructor(types).newInstance(values);
    }

    static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the name is absent.
        Field declared = target.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(target, value);
    }

    static Object get(Object target, String field) throws Exception {
        Field declared = target.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        return declared.get(target);
    }

    /** Calls a method, private ones too, as the class itself would. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matching is by name and parameter count only, and the first match in getDeclaredMethods
        // order wins. Inherited methods are not searched, and exceptions thrown by the target come
        // back wrapped in InvocationTargetException.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A requested scan, run a few chunks a tick within the time budget until it ends. */
    void scan(org.bukkit.command.CommandSender sender) {
        analyzer.requestScan(sender);
        finishScan();
    }

    /** Ticks the running scan until it ends. */
    void finishScan() {
        // The 100-tick cap stops the loop if a scan never ends. The server tick is not advanced
        // here, so every call receives the same tick value.
        for (int tick = 0; tick < 100 && analyzer.isScanning(); tick++) analyzer.tick(Bukkit.getCurrentTick());
    }

    Location at(int chunkX, int chunkZ) {
        // getChunkAt loads the chunk, so it counts among loaded chunks for scans. The location is
        // the chunk's centre column at y 64: chunk 1 gives x = 24.5.
        world.getChunkAt(chunkX, chunkZ);
        return new Location(world, chunkX * 16 + 8.5, 64, chunkZ * 16 + 8.5);
    }

    Player player(String name, boolean op, int chunkX, String... permissions) {
        // Players stand in chunk (chunkX, 5), apart from the z = 0 chunks that snapshots and
        // incidents use.
        Player player = new Player(name, at(chunkX, 5));
        player.setOp(op);
        player.permissions().addAll(List.of(permissions));
        return player;
    }

    /** A snapshot as ChunkAnalyzer.analyze makes them, for the rules that take one. */
    ChunkSnapshot snapshot(int chunkX, int score, ChunkSnapshot.ActionType... actions) {
        // The key always has chunk z 0, every count is zero and severity is CRITICAL whatever the
        // score, so only score and actions vary between tests.
        return new ChunkSnapshot(new ChunkKey(world.getUID(), chunkX, 0), System.currentTimeMillis(), true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                new ActivityTracker.ActivitySnapshot(0, 0, 0, 0, 0, 0), score, ChunkSnapshot.Severity.CRITICAL, List.of("reason"), List.of(actions));
    }

    /** An open incident over such a snapshot with score 95, that never expires. */
    Incident incident(int chunkX, ChunkSnapshot.ActionType... actions) {
        // The id is the empty string and the expiry is Long.MAX_VALUE, so the incident never
        // lapses during a test.
        return new Incident("", snapshot(chunkX, 95, actions), Long.MAX_VALUE);
    }

    String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        // The stream is restored first, so output during the rest of teardown reaches the real
        // console.
        System.setOut(standardOut);
        audit.close();
        ((ExecutorService) get(audit, "executor")).awaitTermination(5, TimeUnit.SECONDS);
        // Silences plugin logging for the remaining teardown steps.
        plugin.getLogger().setLevel(Level.OFF);
        // Plugins and the world are cleared so the next test's Harness does not inherit listeners
        // or chunks from this one.
        Bukkit.getPluginManager().clearPlugins();
        Bukkit.unloadWorld(world, false);
    }
}
