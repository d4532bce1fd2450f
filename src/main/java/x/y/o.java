package x.y;

public record o(
        double tps1m,
        double tps5m,
        double tps15m,
        double mspt,
        int onlinePlayers,
        int overloadSeconds
) {
    public static o initial() {
        return new o(20.0, 20.0, 20.0, 0.0, 0, 0);
    }
}
