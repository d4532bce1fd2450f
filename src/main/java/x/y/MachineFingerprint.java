/*
 * Builds a hex SHA-256 fingerprint of the host from the trimmed contents of four files, the first
 * line of an external command's output and the sorted non-loopback hardware addresses. Environment
 * values and one system property are added only when none of those sources yield anything. Two
 * lowercased system properties and the caller's salt are appended in every case, and the parts are
 * joined with "|", filtered through a regex and lowercased before hashing. Each probe swallows its
 * own errors, so a missing source only drops a part; the only exception comes from the digest
 * step. shortId cuts a fingerprint down to a shorter uppercase id.
 */
package x.y;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class MachineFingerprint {
    private MachineFingerprint() {
    }

    static String create(String salt) {
        List<String> parts = new ArrayList<>();
        // read adds a value only when the file can be read and its trimmed text is not blank, so
        // an absent file contributes nothing.
        read(parts, H.d("", -1213124115));
        read(parts, H.d("", -947267153));
        read(parts, H.d("", 1102704368));
        read(parts, H.d("", -458839790));
        String windowsUuid = windowsUuid();
        if (!windowsUuid.isBlank()) parts.add(windowsUuid);
        List<String> macs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface network = interfaces.nextElement();
                    byte[] mac = network.getHardwareAddress();
                    // Addresses shorter than six bytes and loopback interfaces are skipped.
                    if (mac != null && mac.length >= 6 && !network.isLoopback()) {
                        macs.add(HexFormat.of().formatHex(mac));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Sorting makes the result independent of enumeration order: interfaces listed as b, a
        // join the same way as a, b.
        Collections.sort(macs);
        parts.addAll(macs);
        // The fallback is used only when no file, command output or hardware address was
        // collected.
        if (parts.isEmpty()) {
            parts.add(System.getenv().getOrDefault(H.d("", 2131934900), ""));
            parts.add(System.getenv().getOrDefault(H.d("", -1494399105), ""));
            parts.add(System.getenv().getOrDefault(H.d("", 1601453769), ""));
            parts.add(System.getProperty(H.d("", -667543622), ""));
        }
        parts.add(System.getProperty(H.d("", 163384454), "").toLowerCase(Locale.ROOT));
        parts.add(System.getProperty(H.d("", -1753865977), "").toLowerCase(Locale.ROOT));
        parts.add(salt);
        // Lowercasing after the regex means case differences in any part never change the hash.
        return sha256(String.join("|", parts).replaceAll(H.d("", 1458104393), "").toLowerCase(Locale.ROOT));
    }

    static String shortId(String fingerprint) {
        String id = fingerprint == null ? H.d("", -886458571) : fingerprint.toUpperCase(Locale.ROOT);
        // Only the first 24 characters are kept before the replacement, so a 64-character hex
        // fingerprint keeps its first 24.
        if (id.length() > 24) id = id.substring(0, 24);
        return id.replaceAll(H.d("", -935129121), H.d("", -1207031917));
    }

    private static void read(List<String> out, String path) {
        try {
            String value = Files.readString(Path.of(path), StandardCharsets.UTF_8).trim();
            if (!value.isBlank()) out.add(value);
        } catch (Exception ignored) {
        }
    }

    private static String windowsUuid() {
        // The external command runs only when this system property, lowercased, contains the
        // decoded marker; otherwise the part is empty and is not added.
        if (!System.getProperty(H.d("", 606515624), "").toLowerCase(Locale.ROOT).contains(H.d("", -496549830))) return "";
        Process process = null;
        try {
            process = new ProcessBuilder(H.d("", -101932344), H.d("", -1519584678), H.d("", -106221980), H.d("", -520415567), H.d("", -372473248)).redirectErrorStream(true).start();
            // The command gets at most two seconds; after a timeout the process is killed and an
            // empty string is returned.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Standard error is merged into the output, and only the first line, trimmed, is
                // used.
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            }
        } catch (Exception ignored) {
            // After any failure the process is killed if it was started.
            if (process != null) process.destroyForcibly();
            return "";
        }
    }

    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(H.d("", 451065818)).digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(H.d("", 823196263), e);
        }
    }
}
