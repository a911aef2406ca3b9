/*
 * Computes SHA-256 digests of byte arrays through the platform's MessageDigest.
 */
package ValdaTor.Driver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256_JAVA {
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a missing algorithm is an unrecoverable
            // state.
            throw new IllegalStateException(e);
        }
    }
}
