package ai.ixnevio.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.experimental.UtilityClass;

/**
 * Fingerprints of texts (method bodies, class and path contents): the MD5 digest of the UTF-8 text as 32 lowercase
 * hex characters, the length the reconciliator reads back after "hash: ".
 */
@UtilityClass
public class HashUtil {

    private static final String ALGORITHM = "MD5";

    public static String generateHash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }
}
