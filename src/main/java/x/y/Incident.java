/*
 * Holds one incident's changing state: the latest snapshot, the status, a resolution text and the
 * last alert time. These sit in volatile fields, so a write on one thread is seen on others. close
 * sets the status and builds a text such as "RESOLVED (admin): note". It doesn't check the current
 * status, so a later call replaces an earlier outcome. lastAlertMillis stays 0 until markAlerted
 * runs.
 */
package x.y;

import java.time.Instant;

public final class Incident {
    public enum Status { OPEN, RESOLVED, DENIED, IGNORED, EXPIRED }

    private final String id;
    private final long expiresAtMillis;
    private final Instant createdAt = Instant.now();
    private volatile ChunkSnapshot snapshot;
    private volatile Status status = Status.OPEN;
    private volatile String resolution = "";
    private volatile long lastAlertMillis;

    public Incident(String id, ChunkSnapshot snapshot, long expiresAtMillis) {
        this.id = id;
        this.snapshot = snapshot;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String id() { return id; }
    public ChunkSnapshot snapshot() { return snapshot; }
    public void updateSnapshot(ChunkSnapshot snapshot) { this.snapshot = snapshot; }
    public long expiresAtMillis() { return expiresAtMillis; }
    public Instant createdAt() { return createdAt; }
    public Status status() { return status; }
    public boolean isOpen() { return status == Status.OPEN; }
    public String resolution() { return resolution; }
    public long lastAlertMillis() { return lastAlertMillis; }
    public void markAlerted() { lastAlertMillis = System.currentTimeMillis(); }

    public void close(Status status, String actor, String note) {
        this.status = status;
        this.resolution = status + " (" + actor + "): " + note;
    }
}
