package ai.ixnevio.core.facade;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Shared operations for encryption, YAML serialization and codeless test input handling, each
 * scoped by a project id and class loader.
 */
public interface CoreCommonFacade {

  /**
   * Encrypt Input
   *
   * @param content  - The content that needs to be encrypted
   * @param password - password string
   * @return encrypted string
   */
  String encrypt(String content, String password);

  /**
   * Decrypt Input
   *
   * @param content  - The content that needs to be decrypted
   * @param password - password string
   * @return decrypted string
   */
  String decrypt(String content, String password);

  <T> void serializeCodelessObjectToFile(T object, File file, String projectId, ClassLoader classLoader, String fullClassName) throws IOException;

  <T> void serializeObjectToFile(T object, File file, boolean isCodeLessYamlFile, boolean isIntegrationTest) throws IOException;

  <T> T deserializeFileToObject(File file, Class<T> modelClass) throws IOException;

  /**
   * Builds TestInputParameters for the class from its codeless YAML file, found via the class name
   * and the given path.
   */
  TestInputParameters getCodelessYamlAndTranslate(String projectId, ClassLoader classLoader, String className, String testInputYamlFilePath);

  /**
   * Validates codeless parameters for the named class and returns the resulting messages.
   */
  List<String> validationChecksForCodelessExecute(TestInputParameters testInputParameters, String className, ClassLoader classLoader, String projectId);
}
