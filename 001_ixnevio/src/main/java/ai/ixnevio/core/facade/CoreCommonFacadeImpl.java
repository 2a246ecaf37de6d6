/*
 * Implements the common facade by handing work to SimpleEncryption, YamlSerializer,
 * TestInputParameterTranslator and CodelessConformanceValidator. The steps that need a project
 * context (reading the codeless YAML, validation and the controller check) run inside a
 * ContextAwareOperation built from the project id and class loader. serializeCodelessObjectToFile
 * first decides in that context whether the class is a controller, then passes that answer to
 * serializeObjectToFile. serializeObjectToFile translates TestInputParameters to InputYAML before
 * writing it. Cryptographic failures are logged, and the input is handed back unchanged.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.common.encryption.SimpleEncryption;
import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.common.yaml.YamlSerializer;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.input.codeless.validator.CodelessConformanceValidator;
import ai.ixnevio.core.input.translator.TestInputParameterTranslator;
import ai.ixnevio.core.input.yaml.InputYAML;
import ai.ixnevio.core.util.TestTypeUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@EqualsAndHashCode
public class CoreCommonFacadeImpl implements CoreCommonFacade {

  @Override
  public String encrypt(String content, String password) {
    try {
      return new SimpleEncryption().encrypt(content, password);
    } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
        | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
      log.error("error during encryption of usage credit data: ", e);
    }
    // On any of the listed cryptographic exceptions the plain input is returned; the error is only
    // logged, so the result alone does not show whether encryption took place.
    return content;
  }

  @Override
  public String decrypt(String content, String password) {
    try {
      return new SimpleEncryption().decrypt(content, password);
    } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
        | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
      log.error("error during decryption of usage credit data: ", e);
    }
    // As with encrypt, a failed decryption returns the content as it was passed in, still
    // encrypted, rather than throwing.
    return content;
  }

  @Override
  public <T> void serializeCodelessObjectToFile(T object, File file, String projectId, ClassLoader classLoader, String fullClassName) throws IOException {
    // The controller check runs in the project's context, so the class can be resolved through the
    // given class loader.
    var isIntegrationTest  = isControllerClass(projectId, fullClassName, classLoader);
    serializeObjectToFile(object, file, true, isIntegrationTest);
  }

  @Override
  public <T> void serializeObjectToFile(T object, File file, boolean isCodeLessYamlFile, boolean isIntegrationTest) throws IOException {
    if (isCodeLessYamlFile) {
      // When isCodeLessYamlFile is true, the object must be a TestInputParameters, or this cast
      // throws ClassCastException.
      var testInputParameters = (TestInputParameters) object;
      InputYAML inputYAML = null;
      try {
        inputYAML = TestInputParameterTranslator.getInstance().translate(testInputParameters);
      } catch(RuntimeException ex) {
        log.error("Fail to create the new input yaml for class " + testInputParameters.getTargetClass().getFullClassName(), ex);
        // The failure is rethrown after logging, so no file is written when translation fails.
        throw ex;
      }
      // For integration tests the translated test type is replaced with "SpringWebMvc" before
      // serialization, so the written YAML carries that type.
      if(isIntegrationTest) {
          inputYAML.setTestType("SpringWebMvc");
      }
      new YamlSerializer().serializeToFile(inputYAML, file);
    } else {
      // Non-codeless objects are written as they are, without translation.
      new YamlSerializer().serializeToFile(object, file);
    }
  }

  @Override
  public <T> T deserializeFileToObject(File file, Class<T> modelClass) throws IOException {
    return new YamlSerializer().deserializeFromFile(file, modelClass, false);
  }

  @Override
  public TestInputParameters getCodelessYamlAndTranslate(String projectId, ClassLoader classLoader, String className, String testInputYamlFilePath) {
    return new ContextAwareOperation(new ContextWrapper(projectId, classLoader))
        .execute(() -> {
          InputYAML input = null;
          // The YAML file's location is derived from the class name and the given path; nothing is
          // created when it is absent.
          var codelessYamlFile = TestClassUtil.getCodelessYamlFile(className, testInputYamlFilePath);
          if (codelessYamlFile.exists()) {
            try {
              input = deserializeFileToObject(codelessYamlFile, InputYAML.class);
              // Only IOException is caught here, so a RuntimeException thrown by translate
              // propagates to the caller.
              return TestInputParameterTranslator.getInstance().translate(input);
            } catch (IOException e) {
              log.error("Fail to read the codeless yaml file " + codelessYamlFile.getPath(), e);
              // Callers receive null both when the file is missing and when it cannot be read, so
              // they cannot tell the two apart.
              return null;
            }
          } else {
            return null;
          }
        });
  }

  @Override
  public List<String> validationChecksForCodelessExecute(TestInputParameters testInputParameters, String className, ClassLoader classLoader, String projectId) {
      // Returns the validator's list of messages, computed inside the project context.
      return new ContextAwareOperation(new ContextWrapper(projectId, classLoader))
          .execute(() -> CodelessConformanceValidator.getInstance().validate(testInputParameters,className));
    }

  private boolean isControllerClass(String projectId, String fullClassName, ClassLoader classLoader) {
    return new ContextAwareOperation(new ContextWrapper(projectId, classLoader))
        .execute(() -> TestTypeUtil.isController(fullClassName));
  }
}
