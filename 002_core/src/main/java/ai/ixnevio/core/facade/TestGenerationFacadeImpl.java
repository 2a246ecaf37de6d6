/*
 * Implements the test-generation facade by creating a fresh collaborator for each call and
 * delegating to it. These collaborators are ClassInformationBuilder, ClassModelFactory,
 * TestInputParametersBuilder, TestSourceGenerator and Reconciliator, plus static helpers. The
 * class keeps no fields. initIxnevioParserSourceCodeExtractor writes the static
 * SourceExtractorHolder, and asynchronous model builds go through TaskSubmitter. The saved-test
 * helpers parse an existing file through ReconciliatorUtil.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.common.multithreading.TaskSubmitter;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestInputParametersBuilder;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputsSolver;
import ai.ixnevio.core.extractor.input.parameter.reconciliator.Reconciliator;
import ai.ixnevio.core.extractor.input.parameter.reconciliator.ReconciliatorChanges;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.engine.TestSourceGenerator;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.parser.ClassModelCreationStrategyType;
import ai.ixnevio.core.parser.ClassModelFactory;
import ai.ixnevio.core.parser.SavedTestInputParametersConstructorsInfo;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.source.SourceExtractorHolder;
import ai.ixnevio.core.parser.source.SourceFileLocator;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class TestGenerationFacadeImpl implements TestGenerationFacade {

  @Override
  public void initIxnevioParserSourceCodeExtractor(List<String> buidPaths) {
    // Replaces the extractor in the static holder, so it applies to every later lookup through
    // SourceExtractorHolder, not just to this facade instance; clearJavaParserCache works on the
    // same holder.
    SourceExtractorHolder.setExtractor(new SourceFileLocator(buidPaths));
  }

  @Override
  public TestInputParameters extractTestInputParameters(ClassModel classModel) {
    return new TestInputParametersBuilder().build(classModel);
  }

  @Override
  public ClassInformation buildClassInformation(ClassLoader classLoader, String withClassesToWorkWith) {
    return new ClassInformationBuilder(classLoader).buildClassInformation(withClassesToWorkWith);
  }

  @Override
  public ClassModel createClassModel(ClassLoader classLoader, ClassInformation classInformation,
                                     SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo) {
    // This synchronous variant runs on the caller's thread, always takes the saved-inputs route,
    // and uses the factory constructor that takes no test type.
    return new ClassModelFactory(classLoader).createClassModelWithSavedInputs(classInformation, savedTestInputParametersConstructorsInfo);
  }

  @Override
  public List<MethodInformation> getMethodsToAnalyze(ClassLoader classLoader, ClassInformation classInformation) {
    // Both calls use the same factory: its method call infos for the class feed its
    // testable-method filter, with null as the third argument.
    ClassModelFactory classLoaderFactory = new ClassModelFactory(classLoader);
    return classLoaderFactory.filterTestableMethods(classInformation,
        classLoaderFactory.getMethodCallInfos(classInformation), null);
  }

  @Override
  public Pair<ModelCreatorRunnable, Future<ClassModel>> createClassModel(ClassLoader classLoader, ClassModelCreationStrategyType strategyType,
                                                                        ClassInformation classInformation, List<String> methodsSignature,
                                                                        SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo,
                                                                        TestType testType) {
    // The runnable is built before submission so the same object can be returned and cancelled
    // later.
    ModelCreatorRunnable runnable = new ModelCreatorRunnable(classLoader, strategyType,
        classInformation, methodsSignature, savedTestInputParametersConstructorsInfo,
        testType);
    // TaskSubmitter.submit hands back a Future without waiting; the model is produced on a thread
    // managed by TaskSubmitter.
    return Pair.of(runnable, TaskSubmitter.submit(runnable));
  }

  @Override
  public ClassModel recreatePath(ClassLoader classLoader, ClassModel oldClassModel, String classCanonicalName, Path path,
                                               List<Value> selectedColumnValues, Value returnValue, String path_id_to_recreate) {
    return new ClassModelFactory(classLoader).recreatePath(oldClassModel, classCanonicalName, path, selectedColumnValues,
        returnValue, path_id_to_recreate);
  }

  @Override
  public PathInputParameters recalculateSuggestedValues(ClassLoader classLoader, ClassModel classModel, String classCanonicalName, Path path,
                                                        PathInputParameters pathTestInputParameters, boolean repeatWasTimeout) {
      return TestInputsSolver.recalculateSuggestedValues(classLoader, classModel, classCanonicalName, path,
              pathTestInputParameters, repeatWasTimeout);
  }

  @Override
  public String generate(ClassLoader classLoader, ClassModel classModel, TestInputParameters testInputParameters,
                         UnitTestLibraryTemplate templateToUse, File testFile, TestInputParameters savedTestInputParameters,
                         Integer savedTestTimeoutMsec) {
    // A generator is built per call from all the inputs, and generateTestSource returns the test
    // code as a string.
    return new TestSourceGenerator(classLoader, classModel, testInputParameters, templateToUse,
            testFile, savedTestInputParameters, savedTestTimeoutMsec).generateTestSource();
  }

  @Override
  public Pair<TestInputParameters, ReconciliatorChanges> reconcile(ClassLoader classLoader, String yamlTestPath,
                                    TestInputParameters testInputParameters, TestInputParameters savedTestInputParameters) {

    // Step one reconciles the fresh parameters against the saved ones, yielding parameters and a
    // record of changes.
    Pair<TestInputParameters, ReconciliatorChanges> reconcileResult = new Reconciliator(classLoader)
        .reconciliate(testInputParameters, savedTestInputParameters);

    // Step two adjusts the reconciled parameters against the file at yamlTestPath; only the left
    // side is replaced, and the changes from step one are returned as they were.
    return ImmutablePair.of(ReconciliatorUtil.reconcileYamlPath(yamlTestPath,
        savedTestInputParameters,  reconcileResult.getLeft()), reconcileResult.getRight());
  }

  @Override
  public List<String> getSavedTestNames(String savedYamlTestPath) {
      CompilationUnit compilationUnit = ReconciliatorUtil.parseExistingFile(savedYamlTestPath);
      // A null unit from ReconciliatorUtil becomes an empty list instead of a failure further
      // down.
      if (compilationUnit == null) {
          return Collections.emptyList();
      }
    // Only the first top-level type is read. emptyIfNull guards a null method list, overloaded
    // methods appear once per overload, and Stream.toList gives an unmodifiable list.
    return CollectionUtils.emptyIfNull(compilationUnit.getTypes().get(0).getMethods()).stream()
        .map(NodeWithSimpleName::getNameAsString)
        .toList();
  }

  @Override
  public String generateNewPathId(String savedTestName, TestInputParameters savedTestInputs) {
      // Ids are gathered across every path of every method, so the new id is unique within the
      // whole saved test input, not just within one method.
      List<String> alreadyUsedPathIds = savedTestInputs.getMethods().stream()
              .flatMap(methodInput -> methodInput.getPaths().stream())
              .map(PathInputParameters::getPathId)
              .toList();

      // The counter starts at 0 and grows until a free id is found: for savedTestName "login" with
      // copyOfLogin0 and copyOfLogin1 taken, the loop returns copyOfLogin2.
      int i = 0;
      String suggestedPathId = "copyOf" + StringUtils.capitalize(savedTestName) + i;
      while (alreadyUsedPathIds.contains(suggestedPathId)) {
          // Pre-increment makes the first retry use 1; contains is a linear scan, so each try
          // costs the length of the id list.
          suggestedPathId = "copyOf" + StringUtils.capitalize(savedTestName) + ++i;
      }
      return suggestedPathId;
  }
}
