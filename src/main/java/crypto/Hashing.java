package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing shared with the reports server: SHA-256 in lower-case hex, and an AES-128 key made of
 * the first 16 bytes of the SHA-256 of the date string.
 */
public class Hashing {

    public static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static SecretKey deriveKey(String date) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(date.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
