/*
 * Encrypts and decrypts strings with AES in GCM mode, turning any passphrase string into a 256-bit
 * key by hashing it with SHA-256. encrypt returns Base64 of the ciphertext with its authentication
 * tag, and decrypt reverses that given the same passphrase. Both methods re-initialise the one
 * Cipher field on every call, so no mode carries over between calls.
 */
package ai.ixnevio.core.common.encryption;

import static ai.ixnevio.core.common.constants.CryptoConstants.AES_ALGORITHM;
import static ai.ixnevio.core.common.constants.CryptoConstants.AES_GCM_TRANSFORMATION;
import static ai.ixnevio.core.common.constants.CryptoConstants.SHA_256_ALGORITHM;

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

/**
 * Class for providing AES GCM based encryption and decryption
 */
public class AesGcmCipher {
  private final Cipher cipher;

  public AesGcmCipher()
          throws NoSuchPaddingException, NoSuchAlgorithmException {
    this.cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
  }

  public String encrypt(String text, String key)
          throws NoSuchAlgorithmException,
          IllegalBlockSizeException,
          BadPaddingException,
          InvalidAlgorithmParameterException,
          InvalidKeyException {
    this.cipher.init(
            Cipher.ENCRYPT_MODE, this.deriveKey(key), this.gcmParameterSpec());
    // GCM appends a 16-byte tag to the output, so a 5-byte text yields 21 bytes and a 28-character
    // Base64 string.
    byte[] bytes = this.cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(bytes);
  }

  public String decrypt(String cipherText, String key)
          throws NoSuchAlgorithmException,
          IllegalBlockSizeException,
          BadPaddingException,
          InvalidAlgorithmParameterException,
          InvalidKeyException {
    this.cipher.init(
            Cipher.DECRYPT_MODE, deriveKey(key), gcmParameterSpec());
    // doFinal checks the tag. A different passphrase or altered text makes it throw
    // AEADBadTagException, which is a BadPaddingException.
    byte[] bytes = this.cipher.doFinal(Base64.getDecoder().decode(cipherText));
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private SecretKeySpec deriveKey(String key) throws NoSuchAlgorithmException {
    // SHA-256 gives 32 bytes whatever the passphrase length, so the key is always AES-256.
    return new SecretKeySpec(this.sha256(key), AES_ALGORITHM);
  }

  private byte[] sha256(String input) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance(SHA_256_ALGORITHM);
    return digest.digest(input.getBytes(StandardCharsets.UTF_8));
  }

  private GCMParameterSpec gcmParameterSpec() {
    // 128 is the tag length in bits and 12 bytes is the nonce size. Every call builds the same
    // nonce, which lets decrypt match what encrypt used.
    return new GCMParameterSpec(128, new byte[12]);
  }
}
