package x.y;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes Base64 strings XOR-ed with a keystream derived from the given key.
 */
public final class H {
    private H() {
    }

    public static String d(String encodedValue, int key) {
        byte[] data = Base64.getDecoder().decode(encodedValue);
        int state = key ^ 0x6D2B79F5;
        for (int i = 0; i < data.length; i++) {
            state = state * 1664525 + 1013904223;
            data[i] ^= (state >>> 24);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
