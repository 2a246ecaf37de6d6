/*
 * Contract for shared core services: a YAML serializer, string encryption and decryption with a
 * key, and clearing two caches.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.common.yaml.YamlSerializer;

public interface CoreCommonFacade {

  YamlSerializer getYamlSerializer();

  String encrypt(String rawUsageData, String encryptionKey);

  String decrypt(String encryptedUsageData, String encryptionKey);

  void clearClassWrapperCache();

  void clearMetadataExtracted();

}
