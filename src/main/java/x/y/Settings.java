/*
 * Reads the plugin configuration into an immutable record of tuning values, with a nested record
 * of per-category limits. from() reads each numeric key through integer() or decimal(), which fall
 * back to a default and clamp the result into a fixed range, so a bad configuration cannot push a
 * value outside those bounds. Some values are converted on the way: seconds are multiplied into
 * ticks, and milliseconds are turned into nanoseconds. Strings and booleans are read directly with
 * a default and no range check.
 */
package x.y;

import org.bukkit.configuration.file.FileConfiguration;

public record Settings(
        int warmupSeconds,
        double overloadMspt,
        double overloadTps,
        int overloadConfirmSeconds,
        double extremeMspt,
        int activityWindowSeconds,
        int activityBucketSeconds,
        int scanIntervalTicks,
        int chunksPerTick,
        int overloadedChunksPerTick,
        long scanTimeBudgetNanos,
        int keepSnapshotsMinutes,
        Thresholds thresholds,
        int minimumIncidentScore,
        int alertWithoutLoadScore,
        int incidentRepeatCooldownSeconds,
        int incidentExpiresMinutes,
        int maximumOpenIncidents,
        String alertPermission,
        boolean titleEnabled,
        boolean soundEnabled,
        String alertSound,
        float soundVolume,
        float soundPitch,
        boolean remindersEnabled,
        int reminderSeconds,
        int quarantineSeconds,
        double mergeRadius,
        int oldProjectileAgeTicks,
        boolean allowEmergencyTnt,
        boolean auditEnabled,
        String auditFile) {

    public static Settings from(FileConfiguration c) {
        // Built first because it is passed as one component below; each call gives key, default,
        // minimum and maximum, in the same order as the Thresholds components.
        Thresholds thresholds = new Thresholds(
                integer(c, H.d("", -1711239354), 100, 10, 10_000),
                integer(c, H.d("", 1321540022), 250, 20, 30_000),
                integer(c, H.d("", 1009738817), 70, 5, 10_000),
                integer(c, H.d("", 1230055196), 100, 5, 10_000),
                integer(c, H.d("", 2125010191), 35, 2, 5_000),
                integer(c, H.d("", -10862341), 70, 2, 10_000),
                integer(c, H.d("", -1231596414), 45, 2, 5_000),
                integer(c, H.d("", -1860165291), 80, 5, 10_000),
                integer(c, H.d("", 2117705167), 8, 1, 5_000),
                integer(c, H.d("", 1693656070), 140, 5, 30_000),
                integer(c, H.d("", -1687200768), 60, 2, 10_000),
                integer(c, H.d("", 277357583), 1_200, 10, 1_000_000),
                integer(c, H.d("", 980756573), 450, 10, 1_000_000),
                integer(c, H.d("", 1491005211), 900, 10, 1_000_000),
                integer(c, H.d("", -233882702), 700, 10, 1_000_000),
                integer(c, H.d("", 110524089), 20, 1, 100_000)
        );

        // Arguments are positional and must follow the component order exactly; swapping two int
        // lines still compiles but assigns the values to the wrong settings.
        return new Settings(
                integer(c, H.d("", 1649371262), 30, 0, 600),
                decimal(c, H.d("", -1215488728), 45.0D, 20.0D, 1000.0D),
                decimal(c, H.d("", 2006008053), 18.5D, 1.0D, 20.0D),
                integer(c, H.d("", 188593952), 8, 1, 120),
                decimal(c, H.d("", 1000725946), 65.0D, 30.0D, 5000.0D),
                integer(c, H.d("", 160926038), 60, 20, 600),
                integer(c, H.d("", 1098359384), 10, 5, 60),
                integer(c, H.d("", 1009950928), 30, 5, 3600) * 20,
                integer(c, H.d("", -2004293446), 5, 1, 100),
                integer(c, H.d("", 1064628767), 2, 1, 50),
                millisToNanos(decimal(c, H.d("", 1864058298), 1.5D, 0.1D, 10.0D)),
                integer(c, H.d("", -1894563332), 10, 1, 1440),
                thresholds,
                integer(c, H.d("", -1088756927), 38, 1, 100),
                integer(c, H.d("", -44479480), 88, 1, 100),
                integer(c, H.d("", 2044379532), 180, 10, 86400),
                integer(c, H.d("", 1447010677), 10, 1, 1440),
                integer(c, H.d("", -1049476788), 20, 1, 200),
                c.getString(H.d("", -581370987), H.d("", -1143993186)),
                c.getBoolean(H.d("", -1864595856), true),
                c.getBoolean(H.d("", -1050719501), true),
                c.getString(H.d("", 1016396853), H.d("", 486500785)),
                (float) decimal(c, H.d("", -167479171), 0.45D, 0.0D, 10.0D),
                (float) decimal(c, H.d("", -1343025405), 1.65D, 0.01D, 2.0D),
                c.getBoolean(H.d("", -1709959800), true),
                integer(c, H.d("", -323650263), 60, 10, 3600),
                integer(c, H.d("", -1921719415), 120, 10, 3600),
                decimal(c, H.d("", 1783946463), 3.0D, 0.5D, 8.0D),
                integer(c, H.d("", -871872503), 60, 10, 3600) * 20,
                c.getBoolean(H.d("", -753129382), true),
                c.getBoolean(H.d("", 874098159), true),
                c.getString(H.d("", -1462634334), H.d("", 1993430549))
        );
    }

    /**
     * getInt supplies the default for a missing key, and then the value is clamped: 5 with a
     * minimum of 10 becomes 10, and 20000 with a maximum of 10000 becomes 10000.
     */
    private static int integer(FileConfiguration c, String path, int defaultValue, int min, int max) {
        return Math.max(min, Math.min(max, c.getInt(path, defaultValue)));
    }

    private static double decimal(FileConfiguration c, String path, double defaultValue, double min, double max) {
        double value = c.getDouble(path, defaultValue);
        // NaN would pass through Math.max and Math.min unchanged, and infinity would clamp to a
        // bound, so any non-finite value returns the default instead.
        if (!Double.isFinite(value)) return defaultValue;
        return Math.max(min, Math.min(max, value));
    }

    private static long millisToNanos(double millis) {
        // Rounds to the nearest nanosecond with a floor of 1, so the budget is never zero; 0.1 ms
        // gives 100000.
        return Math.max(1L, Math.round(millis * 1_000_000.0D));
    }

    /**
     * Sixteen count limits; every minimum passed in from() is at least 1, so no threshold can be
     * zero.
     */
    public record Thresholds(
            int totalEntitiesWarning,
            int totalEntitiesCritical,
            int droppedItems,
            int experienceOrbs,
            int minecarts,
            int armorStands,
            int villagers,
            int projectiles,
            int primedTnt,
            int blockEntities,
            int hoppers,
            int redstoneEvents,
            int pistonEvents,
            int hopperTransfers,
            int entitySpawns,
            int explosions) {
    }
}
