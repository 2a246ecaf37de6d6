/*
 * Implements the shared core services as thin delegations. Each call builds a fresh YamlSerializer
 * or AesGcmCipher, or clears the static class-wrapper cache or the singleton metadata extractor's
 * results. The encryption pair turns every checked crypto exception into a logged
 * IllegalStateException, so callers only deal with unchecked failures.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.common.encryption.AesGcmCipher;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.yaml.YamlSerializer;
import ai.ixnevio.core.parser.asm.metadata.MetadataExtractor;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreCommonFacadeImpl implements CoreCommonFacade {

  private static final Logger log = LoggerFactory.getLogger(CoreCommonFacadeImpl.class);

  @Override
  public YamlSerializer getYamlSerializer() {
    // A new serializer is returned per call, so no two callers share one instance.
    return new YamlSerializer();
  }

  @Override
  public void clearClassWrapperCache() {
    ClassWrapperCache.clear();
  }

  @Override
  public void clearMetadataExtracted() {
    MetadataExtractor.getInstance().clearMetadataExtracted();
  }

  @Override
  public String encrypt(String rawUsageData, String encryptionKey) {
    try {
      // A fresh cipher is built per call, and the key string is passed through unchanged.
      return new AesGcmCipher().encrypt(rawUsageData, encryptionKey);
    } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
        InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
      log.error("error during encryption of usage credit data: ", e);
      // The cause is kept, so the original crypto exception stays in the stack trace after it has
      // been logged.
      throw new IllegalStateException("error during encryption of usage credit data", e);
    }
  }

  @Override
  public String decrypt(String encryptedUsageData, String encryptionKey) {
    try {
      // Mirrors encrypt: the same exception set is caught and rethrown unchecked with the cause
      // attached.
      return new AesGcmCipher().decrypt(encryptedUsageData, encryptionKey);
    } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
        InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
      log.error("error during decryption of usage credit data: ", e);
      throw new IllegalStateException("error during decryption of usage credit data", e);
    }
  }
}
