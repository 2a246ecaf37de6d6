/*
 * Holds the JCA algorithm names that AesGcmCipher passes to Cipher, MessageDigest and
 * SecretKeySpec.
 */
package ai.ixnevio.core.common.constants;

public class CryptoConstants {
    public static final String AES_ALGORITHM = "AES";
    public static final String SHA_256_ALGORITHM = "SHA-256";
    public static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";

    private CryptoConstants() {
    }
}
