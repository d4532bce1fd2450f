/*
 * Turns scored chunk snapshots into numbered incidents, keeping at most one open incident per
 * chunk, and tracks each one until it is resolved, denied, ignored or expires. consider() is the
 * entry point: it filters by score and server load, then either refreshes (and may re-alert) the
 * chunk's open incident or opens a new one, subject to a per-chunk cooldown and a cap on open
 * incidents. The three maps move together: incidents holds open and closed history, openByChunk
 * indexes only open ones, and cooldownUntil blocks a chunk until a deadline. Every closing path
 * goes through close(), and tick() expires old incidents and prunes state.
 */
package x.y;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IncidentTracker {
    private final f plugin;
    private final AlertPresenter alertService;
    private final AuditLogger auditLog;
    /**
     * Keyed by incident id in insertion order; closed incidents stay here until tick() prunes
     * them.
     */
    private final Map<String, Incident> incidents = new LinkedHashMap<>();
    /**
     * Holds an entry only while the chunk's incident is open, so its size is the open count.
     */
    private final Map<ChunkKey, String> openByChunk = new HashMap<>();
    /**
     * Epoch-millisecond deadline per chunk before which consider() will not open a new incident
     * there.
     */
    private final Map<ChunkKey, Long> cooldownUntil = new HashMap<>();
    /**
     * Incremented once per created incident and never reset, so ids are not reused while this
     * tracker lives.
     */
    private int sequence = 1;

    public IncidentTracker(f plugin, AlertPresenter alertService, AuditLogger auditLog) {
        this.plugin = plugin;
        this.alertService = alertService;
        this.auditLog = auditLog;
    }

    public void consider(ChunkSnapshot candidate) {
        Settings settings = plugin.settings();
        if (candidate.score() < settings.minimumIncidentScore()) return;
        // Without load a higher bar applies: with the default minimum of 38 and no-load score of
        // 88, a score of 50 is kept only when the plugin reports load.
        if (!plugin.isUnderLoad() && candidate.score() < settings.alertWithoutLoadScore()) return;

        String existingId = openByChunk.get(candidate.key());
        if (existingId != null) {
            Incident existing = incidents.get(existingId);
            // A stale mapping, with the incident missing or already closed, falls through to the
            // creation path below.
            if (existing != null && existing.isOpen()) {
                // Read before updateSnapshot replaces the snapshot, so the reminder can require a
                // score that has not dropped.
                int previous = existing.snapshot().score();
                existing.updateSnapshot(candidate);
                long reminderEvery = settings.reminderSeconds() * 1000L;
                // With the default 60 reminder seconds, a reminder fires only if 60000 ms have
                // passed since the last alert.
                if (settings.remindersEnabled()
                        && System.currentTimeMillis() - existing.lastAlertMillis() >= reminderEvery
                        && candidate.score() >= previous) {
                    alertService.broadcast(existing, true);
                }
                return;
            }
        }

        long now = System.currentTimeMillis();
        // A chunk with no entry defaults to 0, which is never in the future, so it has no
        // cooldown.
        if (cooldownUntil.getOrDefault(candidate.key(), 0L) > now) return;
        if (openCount() >= settings.maximumOpenIncidents()) return;

        String id = String.format(H.d("", -1059303192), sequence++);
        // With the default 10 minutes, expiry is now plus 600000 ms.
        long expires = now + settings.incidentExpiresMinutes() * 60_000L;
        Incident incident = new Incident(id, candidate, expires);
        incidents.put(id, incident);
        openByChunk.put(candidate.key(), id);
        auditLog.write(H.d("", 2037259407), incident, H.d("", 531635530), String.join(H.d("", 1329712645), candidate.reasons()));
        alertService.broadcast(incident, false);
    }

    public Incident find(String rawId) {
        // The input is upper-cased with the ROOT locale before lookup; a null rawId throws.
        return incidents.get(rawId.toUpperCase(Locale.ROOT));
    }

    public List<Incident> openIncidents() {
        return incidents.values().stream()
                .filter(Incident::isOpen)
                .sorted(Comparator.comparingInt((Incident i) -> i.snapshot().score()).reversed())
                .toList();
    }

    public int openCount() {
        return openByChunk.size();
    }

    public void resolve(Incident incident, String actor, String note) {
        close(incident, Incident.Status.RESOLVED, actor, note, H.d("", -1249418391));
    }

    public boolean deny(Incident incident, String actor) {
        // Returns false for a null or closed incident so the caller can report that nothing
        // changed.
        if (incident == null || !incident.isOpen()) return false;
        close(incident, Incident.Status.DENIED, actor, H.d("", -283418277), H.d("", 1724595606));
        return true;
    }

    public boolean ignore(Incident incident, String actor, int minutes) {
        if (incident == null || !incident.isOpen()) return false;
        close(incident, Incident.Status.IGNORED, actor, "Игнор на " + minutes + "", H.d("", 141642102));
        // Runs after close(), so this replaces the repeat cooldown that close() set; 30 minutes
        // gives 1800000 ms.
        cooldownUntil.put(incident.snapshot().key(), System.currentTimeMillis() + minutes * 60_000L);
        return true;
    }

    private void close(Incident incident, Incident.Status status, String actor, String note, String auditEvent) {
        // The guard makes a second close of the same incident do nothing, with no repeat audit
        // entry.
        if (incident == null || !incident.isOpen()) return;
        incident.close(status, actor, note);
        // Freeing the chunk here lowers openCount() and lets consider() open a new incident once
        // the cooldown passes.
        openByChunk.remove(incident.snapshot().key());
        cooldownUntil.put(incident.snapshot().key(), System.currentTimeMillis() + plugin.settings().incidentRepeatCooldownSeconds() * 1000L);
        auditLog.write(auditEvent, incident, actor, note);
    }

    public void tick() {
        long now = System.currentTimeMillis();
        List<Incident> expiredIncidents = new ArrayList<>();
        for (Incident incident : incidents.values()) {
            if (incident.isOpen() && incident.expiresAtMillis() <= now) {
                expiredIncidents.add(incident);
            }
        }
        for (Incident incident : expiredIncidents) {
            close(incident, Incident.Status.EXPIRED, H.d("", 835170274), H.d("", -2094188913), H.d("", 1319017959));
        }
        // Cooldowns that have passed are dropped so the map does not grow with every chunk ever
        // closed.
        cooldownUntil.entrySet().removeIf(e -> e.getValue() <= now);
        // Drop closed incidents older than a day once the history grows large
        if (incidents.size() > 200) {
            // Only closed incidents created more than 86400 seconds ago are removed; open ones
            // stay however old they are.
            incidents.entrySet().removeIf(e -> !e.getValue().isOpen() && e.getValue().createdAt().isBefore(Instant.now().minusSeconds(86400)));
        }
    }

    public AuditLogger auditLog() {
        return auditLog;
    }
}
