/*
 * Encrypts and decrypts strings with AES in GCM mode, deriving the AES key from a key string and
 * carrying ciphertext as Base64. Both methods re-initialize the single shared Cipher before each
 * doFinal, so calls on one instance must not interleave. Decryption succeeds only with the same
 * key string used to encrypt, since the GCM parameters are identical on every call.
 */
package ai.ixnevio.core.common.encryption;

import static ai.ixnevio.core.common.constants.EncryptionConstants.ALGORITHM;
import static ai.ixnevio.core.common.constants.EncryptionConstants.DIGEST_ALGORITHM;
import static ai.ixnevio.core.common.constants.EncryptionConstants.KEY_ALGORITHM;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleEncryption {

  private final Cipher cipher;

  public SimpleEncryption() throws NoSuchPaddingException, NoSuchAlgorithmException {
    this.cipher = Cipher.getInstance(ALGORITHM);
  }

  public String encrypt(String plainText, String key) throws NoSuchAlgorithmException,
      IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException,
      InvalidKeyException {
    cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(key), generateGCMParameterSpec());
    // The output is the ciphertext plus a 16-byte tag, so "abc" becomes 19 bytes and then 28
    // Base64 characters.
    byte[] encryptedBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(encryptedBytes);
  }

  public String decrypt(String encryptedText, String key) throws NoSuchAlgorithmException,
      IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException,
      InvalidKeyException {
    cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(key), generateGCMParameterSpec());
    // GCM checks the tag here; a wrong key or altered text fails with AEADBadTagException, which
    // is a BadPaddingException.
    byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedText));
    return new String(decryptedBytes, StandardCharsets.UTF_8);
  }

  private SecretKeySpec getSecretKeySpec(String key) throws NoSuchAlgorithmException {
    return new SecretKeySpec(getKeyBytes(key), KEY_ALGORITHM);
  }

  /**
   * SHA-256 turns a key string of any length into 32 bytes, so the result is always an AES-256
   * key.
   */
  private byte[] getKeyBytes(String key) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(DIGEST_ALGORITHM)
        .digest(key.getBytes(StandardCharsets.UTF_8));
  }

  // 128-bit authentication tag with a fixed all-zero 12-byte IV
  private GCMParameterSpec generateGCMParameterSpec() {
    return new GCMParameterSpec(128, new byte[12]);
  }
}
