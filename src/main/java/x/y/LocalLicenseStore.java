/*
 * Keeps a token and a license key in a properties file inside the given folder, loading the file
 * once in the constructor and rewriting the whole file after every change. The license key is
 * stored encrypted by LicenseCrypto with the machine fingerprint, and the public accessors are
 * synchronized on the instance, so calls from several threads never interleave on the shared
 * Properties map.
 */
package x.y;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class LocalLicenseStore {
    private final Path file;
    private final String fingerprint;
    private final Properties values = new Properties();

    LocalLicenseStore(Path folder, String fingerprint) {
        this.file = folder.resolve(H.d("", 630079383));
        this.fingerprint = fingerprint;
        load();
    }

    synchronized String token() {
        return values.getProperty(H.d("", -668871013), "");
    }

    synchronized void token(String token) {
        values.setProperty(H.d("", 506751793), token == null ? "" : token);
        // Every token write also records the current time in epoch milliseconds next to it.
        values.setProperty(H.d("", 907621714), Long.toString(System.currentTimeMillis()));
        save();
    }

    synchronized String licenseKey() {
        try {
            // Any exception from decryption comes back as an empty string, so callers cannot tell
            // a missing key from one that fails to decrypt.
            return LicenseCrypto.decryptLocal(values.getProperty(H.d("", -400857966), ""), fingerprint);
        } catch (Exception e) {
            return "";
        }
    }

    synchronized void licenseKey(String key) {
        try {
            // A null key is stored as an encrypted empty string, and other keys are trimmed before
            // encryption.
            values.setProperty(H.d("", 1361711654), LicenseCrypto.encryptLocal(key == null ? "" : key.trim(), fingerprint));
        } catch (Exception e) {
            throw new IllegalStateException(H.d("", -2048516525), e);
        }
        save();
    }

    synchronized void clearKey() {
        values.remove(H.d("", 837023780));
        save();
    }

    private void load() {
        if (!Files.exists(file)) return;
        try (InputStream stream = Files.newInputStream(file)) {
            values.load(stream);
        } catch (Exception e) {
            // A read that fails partway leaves an empty map rather than a partly loaded one.
            values.clear();
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // The data is written to a sibling ".tmp" file and then moved over the target, so a
            // failure during writing leaves the previous file in place.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream stream = Files.newOutputStream(temp)) {
                values.store(stream, H.d("", -283789884));
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // A plain replacing move is the fallback when the file system rejects an atomic
                // move.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException(H.d("", -1347878071), e);
        }
    }
}
