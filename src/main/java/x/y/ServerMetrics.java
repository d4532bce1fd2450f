/*
 * Holds tick-rate averages, milliseconds per tick, online players and overload seconds; initial
 * assumes a healthy 20 TPS.
 */
package x.y;

public record ServerMetrics(
        double tps1m,
        double tps5m,
        double tps15m,
        double mspt,
        int onlinePlayers,
        int overloadSeconds
) {
    public static ServerMetrics initial() {
        return new ServerMetrics(20.0, 20.0, 20.0, 0.0, 0, 0);
    }
}
