/*
 * Immutable license state, built either from a verified token payload or as a locked placeholder,
 * with time checks on it. All times are epoch seconds, and zero means unset. operational first
 * requires now to be within offlineUntil; active states then pass with no entitlement end or
 * before it, and trial states only before a set one.
 */
package x.y;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

record C(
        String status,
        String product,
        String fingerprint,
        String licenseId,
        String customer,
        long issuedAt,
        long entitlementUntil,
        long offlineUntil,
        Set<String> features,
        String message
) {
    static C locked(String message) {
        // A zero offline deadline makes operational false for any positive now; issuedAt records
        // when the lock was made, and a null message is replaced.
        return new C(H.d("", 13456156), "", "", "", "", Instant.now().getEpochSecond(), 0L, 0L, Collections.emptySet(), message == null ? H.d("", -407214576) : message);
    }

    static C fromPayload(Map<String, Object> payload) {
        Set<String> values = new LinkedHashSet<>();
        Object rawFeatures = payload.get(H.d("", 326398825));
        // Any Iterable is accepted; elements are string-converted, duplicates collapse and order
        // is kept, while other types give an empty set.
        if (rawFeatures instanceof Iterable<?> iterable) {
            for (Object item : iterable) values.add(String.valueOf(item));
        }
        return new C(
                text(payload, H.d("", -83993923), H.d("", 1154605542)).toUpperCase(Locale.ROOT),
                text(payload, H.d("", -2121996179), ""),
                text(payload, H.d("", -1781831006), ""),
                text(payload, H.d("", -726513808), ""),
                text(payload, H.d("", 1893173248), ""),
                number(payload, H.d("", 2079550653)),
                number(payload, H.d("", 1397331243)),
                number(payload, H.d("", -1935165215)),
                Collections.unmodifiableSet(values),
                text(payload, H.d("", -118805133), "")
        );
    }

    boolean isTrial() {
        return H.d("", 1893998398).equals(status);
    }

    boolean isActive() {
        return H.d("", -1319111868).equals(status);
    }

    /**
     * With offlineUntil 1000 and now 900, an active state with entitlementUntil 0 passes, but a
     * trial with entitlementUntil 0 fails.
     */
    boolean operational(long now) {
        if (now > offlineUntil) return false;
        if (isActive()) return entitlementUntil == 0L || now <= entitlementUntil;
        return isTrial() && entitlementUntil > 0L && now <= entitlementUntil;
    }

    long daysRemaining(long now) {
        if (entitlementUntil <= 0L) return -1L;
        // With 90000 seconds left, (90000 + 86399) / 86400 gives 2; a past deadline gives 0.
        long seconds = Math.max(0L, entitlementUntil - now);
        // round up to whole days
        return (seconds + 86399L) / 86400L;
    }

    private static String text(Map<String, Object> payload, String key, String fallback) {
        Object value = payload.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static long number(Map<String, Object> payload, String key) {
        // Non-numeric values, including numeric strings, give 0.
        return payload.get(key) instanceof Number number ? number.longValue() : 0L;
    }
}
