/*
 * Encrypts a string with an injected RSA public key and Cipher by splitting its bytes into
 * key-sized chunks, encrypting each chunk separately, then joining the outputs and encoding them
 * as Base64. encrypt drives the work, and combineChunks joins the per-chunk outputs in chunk
 * order.
 */
package ai.ixnevio.core.common.encryption;

import ai.ixnevio.core.di.DependencyInjector;

import com.google.inject.Inject;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RsaEncryption {

  private final PublicKey publicKey;
  private final Cipher cipher;

  @Inject
  private RsaEncryption(PublicKey publicKey, Cipher cipher) {
    this.publicKey = publicKey;
    this.cipher = cipher;
  }

  /**
   * Instances come only through the dependency injector, since the constructor is private.
   */
  public static RsaEncryption getInstance() {
    return DependencyInjector.getInstanceFromInjector(RsaEncryption.class);
  }

  public String encrypt(String input) {
    // The injected key must be an RSAPublicKey; this cast sits outside the try, so a mismatch is
    // thrown rather than turned into a null return.
    int keyLength = ((RSAPublicKey) publicKey).getModulus().bitLength();
    try {
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      // getBytes() with no argument uses the platform default charset.
      byte[] inputBytes = input.getBytes();
      // With a 2048-bit modulus each chunk is 256 bytes, so 600 input bytes give 3 chunks of 256,
      // 256 and 88; empty input gives zero chunks.
      int chunkSize = keyLength / Byte.SIZE;
      int numChunks = (int) Math.ceil((double) inputBytes.length / chunkSize);
      byte[][] encryptedChunks = new byte[numChunks][];
      for (int i = 0; i < numChunks; i++) {
        int start = i * chunkSize;
        int end = Math.min(start + chunkSize, inputBytes.length);
        byte[] chunk = new byte[end - start];
        System.arraycopy(inputBytes, start, chunk, 0, end - start);
        encryptedChunks[i] = cipher.doFinal(chunk);
      }
      byte[] combined = combineChunks(encryptedChunks);
      return Base64.getEncoder().encodeToString(combined);
    } catch (GeneralSecurityException e) {
      log.error("Error during encryption", e);
      return null;
    }
  }

  private byte[] combineChunks(byte[][] chunks) {
    int totalLength = 0;
    for (byte[] chunk : chunks) {
      totalLength += chunk.length;
    }
    byte[] combined = new byte[totalLength];
    int offset = 0;
    for (byte[] chunk : chunks) {
      System.arraycopy(chunk, 0, combined, offset, chunk.length);
      offset += chunk.length;
    }
    return combined;
  }
}
