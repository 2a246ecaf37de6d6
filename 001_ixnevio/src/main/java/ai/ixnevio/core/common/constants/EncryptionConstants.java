/*
 * Algorithm names and a key-file name for the encryption classes: AES in GCM mode keyed through
 * SHA-256, and RSA.
 */
package ai.ixnevio.core.common.constants;

public class EncryptionConstants {

  public static final String KEY_ALGORITHM = "AES";
  public static final String ALGORITHM = "AES/GCM/NoPadding";
  public static final String DIGEST_ALGORITHM = "SHA-256";

  public static final String RSA_ALGORITHM = "RSA/ECB/NoPadding";

  public static final String RSA_PUBLIC_KEY_PATH = "core_public_key.pem";

  private EncryptionConstants() {
  }
}
