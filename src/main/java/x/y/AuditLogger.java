/*
 * Appends one line per audit event to a file in the plugin data folder. Each line is formatted on
 * the caller's thread, and the disk write goes to a single daemon background thread, so appends
 * happen one at a time in submission order. The audit switch is read from current settings on each
 * call.
 */
package x.y;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AuditLogger implements AutoCloseable {
    /**
     * Timestamps use the system default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern(H.d("", 1000965836)).withZone(ZoneId.systemDefault());
    private final f plugin;
    private final ExecutorService executor;

    public AuditLogger(f plugin) {
        this.plugin = plugin;
        // The single thread keeps lines from concurrent callers from interleaving. As a daemon
        // thread, it does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, H.d("", -667219945));
            thread.setDaemon(true);
            return thread;
        });
    }

    public void write(String action, Incident incident, String actor, String details) {
        Settings settings = plugin.settings();
        if (!settings.auditEnabled()) return;
        // Only the file name is used, so the log always lands inside the data folder
        String fileName = Path.of(settings.auditFile()).getFileName().toString();
        Path path = plugin.getDataFolder().toPath().resolve(fileName);
        ChunkSnapshot snapshot = incident.snapshot();
        // The line is built before queuing, so the timestamp records call time rather than write
        // time. Newlines in details become spaces, so "a\nb" is logged as "a b" and each entry
        // stays on one line.
        String line = TIME.format(Instant.now()) + " | " + action + " | incident=" + incident.id() + " | actor=" + actor + " | world=" + snapshot.key().worldId() + " | chunk=" + snapshot.key().x() + "," + snapshot.key().z() + " | score=" + snapshot.score() + " | " + details.replace('\n', ' ') + System.lineSeparator();
        executor.execute(() -> {
            try {
                // This does nothing if the folder already exists.
                Files.createDirectories(path.getParent());
                // CREATE with APPEND makes the file on the first write and appends on every later
                // one.
                Files.writeString(path, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                // A failed write is only logged as a warning and that entry is lost.
                plugin.getLogger().warning("Не удалось записать audit: " + exception.getMessage());
            }
        });
    }

    @Override
    public void close() {
        // shutdown lets queued writes finish but does not wait for them, and later write calls are
        // rejected by the executor.
        executor.shutdown();
    }
}
