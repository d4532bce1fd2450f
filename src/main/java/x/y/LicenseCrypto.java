/*
 * Verifies signed tokens, and encrypts or decrypts a string for local storage with a key derived
 * from a fingerprint. verifyToken splits a token into a payload and a signature, checks the
 * signature with a public key, builds a C from the payload, and requires its product and
 * fingerprint to equal the caller's. encryptLocal and decryptLocal are inverses that share
 * localKey, so text encrypted under one fingerprint decrypts only under that same fingerprint.
 */
package x.y;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LicenseCrypto {
    private static final String PUBLIC_KEY_DER =
        "";
    /**
     * One shared SecureRandom supplies each fresh IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private LicenseCrypto() {
    }

    static C verifyToken(String token, String product, String fingerprint) throws Exception {
        // The -1 limit keeps trailing empty pieces, so a token ending in the separator yields an
        // empty second part rather than a single part. A null token gives zero parts and fails the
        // count check.
        String[] parts = token == null ? new String[0] : token.split(H.d("", 17293952), -1);
        if (parts.length != 2) {
            throw new SecurityException(H.d("", -394177170));
        }
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
        PublicKey publicKey = KeyFactory.getInstance(H.d("", -2057709888))
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(H.d("", -1830842466))));
        Signature verifier = Signature.getInstance(H.d("", -1455735756));
        verifier.initVerify(publicKey);
        verifier.update(payload);
        // The signature covers the raw decoded payload bytes, so the payload is parsed only after
        // it passes this check.
        if (!verifier.verify(signature)) {
            throw new SecurityException(H.d("", 354135808));
        }
        C verified = C.fromPayload(G.object(new String(payload, StandardCharsets.UTF_8)));
        if (!product.equals(verified.product())) {
            throw new SecurityException(H.d("", -172932768));
        }
        if (!fingerprint.equals(verified.fingerprint())) {
            throw new SecurityException(H.d("", -2072864837));
        }
        return verified;
    }

    static String encryptLocal(String plaintext, String fingerprint) throws Exception {
        if (plaintext == null || plaintext.isBlank()) {
            // Blank input maps to an empty string, and decryptLocal maps an empty string back to
            // an empty string.
            return "";
        }
        // A new random 12-byte IV per call makes the same plaintext encrypt to different output
        // each time. GCM must never reuse an IV under one key.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(H.d("", 1082632078));
        cipher.init(Cipher.ENCRYPT_MODE, localKey(fingerprint), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // Stored layout: 12-byte IV followed by the ciphertext with its GCM tag
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static String decryptLocal(String encrypted, String fingerprint) throws Exception {
        if (encrypted == null || encrypted.isBlank()) {
            return "";
        }
        byte[] data = Base64.getUrlDecoder().decode(encrypted);
        // The minimum length is 12 IV bytes plus a 16-byte tag (128 bits) plus at least one
        // ciphertext byte, which totals 29. encryptLocal returns empty for blank text, so any
        // non-empty output it produces reaches this size.
        if (data.length < 29) {
            throw new SecurityException(H.d("", -1236509911));
        }
        byte[] iv = Arrays.copyOfRange(data, 0, 12);
        byte[] body = Arrays.copyOfRange(data, 12, data.length);
        Cipher cipher = Cipher.getInstance(H.d("", 2131222957));
        cipher.init(Cipher.DECRYPT_MODE, localKey(fingerprint), new GCMParameterSpec(128, iv));
        // doFinal checks the GCM tag and throws if the data or the fingerprint differs from what
        // was used to encrypt.
        return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec localKey(String fingerprint) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(H.d("", 678312710));
        // Hashing a fixed prefix with the fingerprint gives a deterministic key, so no key needs
        // to be stored. Changing either the prefix or the fingerprint makes earlier stored data
        // unreadable.
        byte[] key = digest.digest(("AETHER-LOCAL-V1|" + fingerprint).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, H.d("", -1217657922));
    }
}
