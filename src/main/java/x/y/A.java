/*
 * Loads a "key: value" settings file from the given folder, first creating the folder and writing
 * default contents if the file is missing. Blank lines and lines starting with "#" are skipped,
 * and one pair of matching outer quotes is removed from each value. The parsed map feeds a record
 * whose integers are clamped to fixed ranges, with a fallback when a value is absent or not a
 * number.
 */
package x.y;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

record A(String serverUrl, String product, int connectTimeoutMs, int requestTimeoutMs, int checkIntervalHours) {
    static A load(Path folder) throws IOException {
        Files.createDirectories(folder);
        Path path = folder.resolve(H.d("", 307086031));
        if (!Files.exists(path)) Files.writeString(path, H.d("", -1232439873), StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            int index = trimmed.indexOf(':');
            // A colon at position 0 (empty key) or no colon at all (-1) drops the line; a repeated
            // key overwrites its earlier value.
            if (index <= 0) continue;
            values.put(trimmed.substring(0, index).trim(), stripQuotes(trimmed.substring(index + 1).trim()));
        }
        String serverUrl = values.getOrDefault(H.d("", -159409571), H.d("", 1910328620)).replaceAll(H.d("", 2143869061), "");
        String product = values.getOrDefault(H.d("", 741996196), H.d("", 410623611)).trim();
        // The second value is clamped to 1000..15000, so 50000 becomes 15000 and 200 becomes 1000;
        // a missing key passes null, parseInt throws and the 3000 fallback is used.
        return new A(serverUrl, product, integer(values.get(H.d("", 1714123086)), 3000, 1000, 15000), integer(values.get(H.d("", 326414097)), 6000, 2000, 30000), integer(values.get(H.d("", 1975648715)), 6, 1, 24));
    }

    private static String stripQuotes(String value) {
        // Both ends must carry the same quote kind, and the length check keeps a lone quote
        // character as it is.
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) return value.substring(1, value.length() - 1);
        return value;
    }

    private static int integer(String raw, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(raw)));
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
