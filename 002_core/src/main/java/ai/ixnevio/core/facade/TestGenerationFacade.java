/*
 * Declares the entry points of the test-generation pipeline. They point source lookup at build
 * paths and turn a class description into ClassInformation. They build a ClassModel from it,
 * either synchronously or as a cancellable background task, then extract and re-solve test input
 * parameters. They also reconcile those parameters with previously saved inputs and render test
 * source. Saved-test helpers list existing test method names and produce unused path ids.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.parameter.reconciliator.ReconciliatorChanges;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.parser.ClassModelCreationStrategyType;
import ai.ixnevio.core.parser.SavedTestInputParametersConstructorsInfo;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.source.SourceExtractorHolder;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

public interface TestGenerationFacade {

  void initIxnevioParserSourceCodeExtractor(List<String> buildPaths);

  TestInputParameters extractTestInputParameters(ClassModel classModel);

  ClassInformation buildClassInformation(ClassLoader classLoader, String classMethodAndSignatures);

  ClassModel createClassModel(ClassLoader classLoader, ClassInformation classInformation,
                              SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo);

  /**
   * Returns at once with the task and its Future: get() on the Future waits for the model, and the
   * task's cancel() asks its factory to stop.
   */
  Pair<ModelCreatorRunnable, Future<ClassModel>> createClassModel(ClassLoader classLoader, ClassModelCreationStrategyType strategyType,
                                                                  ClassInformation classInformation, List<String> methodSignature,
                                                        SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo,
                                                                  TestType testType);

  /**
   * Recomputes suggested inputs for one path; the caller passes whether the previous attempt timed
   * out.
   */
  PathInputParameters recalculateSuggestedValues(ClassLoader classLoader, ClassModel classModel, String classCanonicalName,
      Path path, PathInputParameters pathInputParameters, boolean repeatWasTimeout);

  String generate(ClassLoader classLoader, ClassModel classModel, TestInputParameters testInputParameters,
                  UnitTestLibraryTemplate templateToUse, File testFile, TestInputParameters savedTestInputParameters,
                  Integer savedTestTimeoutMsec);

  /**
   * Left is the reconciled parameters, right the changes that reconciliation recorded.
   */
  Pair<TestInputParameters, ReconciliatorChanges>  reconcile(ClassLoader classLoader, String yamlTestPath,
                                    TestInputParameters testInputParameters,
                                    TestInputParameters savedTestInputParameters);

  ClassModel recreatePath(ClassLoader classLoader, ClassModel classModel, String methodSignature, Path path,
                          List<Value> selectedColumnValues, Value returnValue, String path_id_to_recreate);

  List<MethodInformation> getMethodsToAnalyze(ClassLoader classLoader, ClassInformation classInformation);

  /**
   * Delegates to SourceExtractorHolder.clearFacadeCache, the same for every implementation.
   */
  default void clearJavaParserCache() {
    SourceExtractorHolder.clearFacadeCache();
  }

  List<String> getSavedTestNames(String savedYamlTestPath);

  /**
   * Yields a path id, derived from the saved test name, that no path in savedTestInputs already
   * uses.
   */
  String generateNewPathId(String savedTestName, TestInputParameters savedTestInputs);
}
