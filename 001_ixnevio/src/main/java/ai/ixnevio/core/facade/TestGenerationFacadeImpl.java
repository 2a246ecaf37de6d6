/*
 * Implements TestGenerationFacade by handing each request to a worker object: extractors,
 * class-model creators, a solver, a test-code generator, post-processing engines and test-file
 * comparators. Most methods build a new ContextWrapper from the project id and class loader and
 * run the work as a lambda through ContextAwareOperation.execute, returning the lambda's value.
 * The exceptions are initSourceCodeExtractor and getTodoCommentExtractor. The types show the usual
 * chain: buildClassInformation yields a ClassInformation for createClassModel or
 * getMethodsToAnalyze, and the resulting ClassModel and TestInputParameters feed extraction,
 * solving, diffing and generation. The class declares no fields, so calls share nothing through an
 * instance.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.TestInputParametersExtractor;
import ai.ixnevio.core.extractor.TestInputsExtractor;
import ai.ixnevio.core.extractor.input.parameter.MultithreadingTestInputSolver;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.vo.CompareFinalResult;
import ai.ixnevio.core.facade.vo.CompilationErrorContext;
import ai.ixnevio.core.facade.vo.MethodAndPathsPair;
import ai.ixnevio.core.facade.vo.MethodAndSolvedPathsResult;
import ai.ixnevio.core.facade.vo.MethodsToComment;
import ai.ixnevio.core.facade.vo.PostProcessingInput;
import ai.ixnevio.core.fulltestgeneration.LLMFullTestGenerator;
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;
import ai.ixnevio.core.generator.beans.TodoCommentForNotUnitTestable;
import ai.ixnevio.core.generator.comparator.CompareTestFiles;
import ai.ixnevio.core.generator.comparator.DeleteChangedMethods;
import ai.ixnevio.core.generator.extractor.TodoCommentExtractor;
import ai.ixnevio.core.generator.postprocessors.LogCompilationErrorEngine;
import ai.ixnevio.core.generator.postprocessors.MultithreadCommentCompilationFailureEngine;
import ai.ixnevio.core.generator.postprocessors.MultithreadPostProcessingEngine;
import ai.ixnevio.core.generator.todocomment.TodoCommentForNotUnitTestableFactory;
import ai.ixnevio.core.input.diff.DiffResult;
import ai.ixnevio.core.input.diff.TestInputParametersDiffAnalyzer;
import ai.ixnevio.core.llm.util.LLMUtil;
import ai.ixnevio.core.parser.ClassModelCreationStrategyType;
import ai.ixnevio.core.parser.ClassModelCreator;
import ai.ixnevio.core.parser.TestClassBeingAnalysedMetaData;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.source.IxnevioParserSourceCodeExtractor;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;

@EqualsAndHashCode
public class TestGenerationFacadeImpl implements TestGenerationFacade {

  /**
   * Hands the project id and source paths to a static init call, so any source-extractor state
   * lives in IxnevioParserSourceCodeExtractor rather than in this facade. No ContextWrapper is
   * built here.
   */
  @Override
  public void initSourceCodeExtractor(String projectId, List<String> paths) {
    IxnevioParserSourceCodeExtractor.init(projectId, paths);
  }

  /**
   * Reads input parameters from an existing test model, checking it against the source model and
   * the reference class. A new wrapper is built for every call.
   */
  @Override
  public TestInputParameters extractInputParametersFromTest(
      String projectId,
      ClassLoader classLoader,
      ClassModel testClassModel,
      ClassModel sourceClassModel,
      TargetClass referenceClass) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () ->
                new TestInputParametersExtractor()
                    .extractInputParametersFromTest(
                        testClassModel, sourceClassModel, referenceClass));
  }

  @Override
  public TestInputParameters extractTestInputParameters(
      String projectId, ClassLoader classLoader, ClassModel classModel) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              TestInputsExtractor extractor = new TestInputsExtractor();
              return extractor.extract(classModel);
            });
  }

  @Override
  public TodoCommentExtractor getTodoCommentExtractor(
      final PathInputParameters parameters) {
    TodoCommentForNotUnitTestable todoCommentForNotUnitTestable =
        new TodoCommentForNotUnitTestableFactory().create(parameters);
    return new TodoCommentExtractor(
        todoCommentForNotUnitTestable, !parameters.isProblemWasSolvedByProver(), true);
  }

  @Override
  public ClassInformation buildClassInformation(
      String projectId, ClassLoader classLoader, String className) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              ClassInformationBuilder builder = new ClassInformationBuilder();
              return builder.build(className);
            });
  }

  /**
   * The wrapper is used twice: as the operation's context and as an explicit argument to
   * ClassModelCreator.create.
   */
  @Override
  public ClassModel createClassModel(
      String projectId, ClassLoader classLoader, ClassInformation classInformation) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              ClassModelCreator classModelCreator = new ClassModelCreator();
              return classModelCreator.create(contextWrapper, classInformation);
            });
  }

  /**
   * Argument order matters: newParameters is passed to analyze first, and previousParameters
   * second.
   */
  @Override
  public DiffResult analyzeDifferences(
      String projectId,
      ClassLoader classLoader,
      TestInputParameters newParameters,
      TestInputParameters previousParameters) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              TestInputParametersDiffAnalyzer analyzer = new TestInputParametersDiffAnalyzer();
              return analyzer.analyze(newParameters, previousParameters);
            });
  }

  /**
   * Constructors are built first because getMethodsToAnalyse takes them as input. Its third
   * argument is always null from this entry point.
   */
  @Override
  public List<MethodInformation> getMethodsToAnalyze(
      String projectId, ClassLoader classLoader, ClassInformation classInformation) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              ClassModelCreator classModelCreator = new ClassModelCreator();
              List<MethodCallInfo> constructors = classModelCreator.buildConstructors(classInformation);
              return classModelCreator.getMethodsToAnalyse(classInformation, constructors, null);
            });
  }

  @Override
  public Pair<ModelCreatorRunnable, Future<ClassModel>> createClassModel(
      String projectId,
      ClassLoader classLoader,
      ClassModelCreationStrategyType strategyType,
      ClassInformation classInformation,
      List<String> methodsSignatures,
      String targetClass) {
      // A null targetClass gives metadata flagged false with no class name. Otherwise the name is
      // recorded with the flag true. This metadata is the only thing that sets this wrapper apart
      // from the ones built by the other methods.
      TestClassBeingAnalysedMetaData testClassBeingAnalysedMetaData = targetClass == null ?
              new TestClassBeingAnalysedMetaData(false) : new TestClassBeingAnalysedMetaData(targetClass, true);
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader, testClassBeingAnalysedMetaData);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // A new executor named "modelCreation" is created on each call. The task is
              // submitted and the method returns at once with both the runnable and its Future, so
              // the ClassModel is obtained later from the Future, not from this call.
              AsyncTaskExecutor asyncTaskExecutor = new AsyncTaskExecutor("modelCreation");
              ModelCreatorRunnable task =
                  new ModelCreatorRunnable(
                      contextWrapper, strategyType, classInformation, methodsSignatures);
              return Pair.of(task, asyncTaskExecutor.executeTaskAsync(task));
            });
  }

  @Override
  public List<MethodAndSolvedPathsResult> recalculateSuggestedValues(
          final String projectId,
      final ClassLoader classLoader,
      final ClassModel classModel,
      final List<MethodAndPathsPair> pathsAndMethod) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // The solver gets the same wrapper the operation runs with, together with the class
              // model and the method/paths pairs to re-solve.
              MultithreadingTestInputSolver solver = new MultithreadingTestInputSolver();
              return solver.recalculate(contextWrapper, classModel, pathsAndMethod);
            });
  }

  @Override
  public String generate(
      final String projectId,
      final ClassLoader classLoader,
      String testClassName,
      TestInputParameters testInputParameters,
      UnitTestLibraryTemplate unitTestLibraryTemplate,
      TestLibraryVersion testLibraryVersion,
      File preExistingTestFile,
      TestInputParameters savedTestInputParams,
      Integer javaVersion,
      Formatter formatter,
      boolean reconcile) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // Bundles every generation input into one object. The raw test code is passed
              // through the caller's formatter before it is returned, so callers only ever receive
              // formatted source.
              GeneratorParameters generatorParameters =
                  new GeneratorParameters(
                      testClassName,
                      testInputParameters,
                      unitTestLibraryTemplate,
                      testLibraryVersion,
                      preExistingTestFile,
                      savedTestInputParams,
                      javaVersion,
                      reconcile);
              String testCode = new TestCodeGenerator().generateTestCode(generatorParameters);
              return formatter.formatCode(testCode);
            });
  }

  @Override
  public void postProcessingAfterCompilationFailure(
      final String projectId,
      final ClassLoader classLoader,
      final List<CompilationErrorContext> compilationErrorContexts,
      final List<MethodsToComment> methodsAndForbiddenAnnotationsThatLedToCompilationFailure,
      final Formatter formatter) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // Commenting the failing methods runs on every call, whatever the project settings.
              MultithreadCommentCompilationFailureEngine multithreadCommentCompilationFailureEngine =
                  new MultithreadCommentCompilationFailureEngine();
              multithreadCommentCompilationFailureEngine.commentCompilationFailure(
                  methodsAndForbiddenAnnotationsThatLedToCompilationFailure, formatter);
              // Compilation errors are logged only when LLMUtil allows code to be sent to the
              // backend for this project and the context list is neither null nor empty. A null
              // list is therefore tolerated here.
              if (LLMUtil.canSendCodeToBackend(projectId)
                  && compilationErrorContexts != null
                  && !compilationErrorContexts.isEmpty()) {
                LogCompilationErrorEngine engine = new LogCompilationErrorEngine();
                engine.logCompilationFailure(compilationErrorContexts);
              }
              // The lambda has to return a value for execute, so null is returned and the outer
              // call discards it.
              return null;
            });
  }

  @Override
  public void postProcessingAfterTestExecution(
          final String projectId,
      final ClassLoader classLoader,
      final List<PostProcessingInput> postProcessingInputs,
      final UnitTestLibraryTemplate unitTestLibraryTemplate,
      final Formatter formatter) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // Unlike the compilation-failure engine, this engine receives the context wrapper
              // along with the inputs, the template and the formatter.
              MultithreadPostProcessingEngine engine = new MultithreadPostProcessingEngine();
              engine.postProcessingAfterTestExecution(
                  contextWrapper, postProcessingInputs, unitTestLibraryTemplate, formatter);
              return null;
            });
  }

  @Override
  public List<TestFileDetails> generateTestsForFile(
      String projectId,
      String className,
      String pathToSaveFile,
      String generatedTestFilePackage,
      String sourceFilePath,
      String prefixPath,
      ClassLoader classLoader,
      Formatter formatter,
      Map<String, String> methodNamesAndSignatureList) {
    ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);
    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // Looks the class up by name in the singleton ClassWrapperCache. Its reference class
              // goes into the metadata, and its interface and abstract flags decide whether
              // generation runs.
              ClassWrapper referenceClass = ClassWrapperCache.getInstance().getClassWrapper(className);
              final TestFileMetadata metaData =
                  new TestFileMetadata(
                      pathToSaveFile,
                      generatedTestFilePackage,
                      sourceFilePath,
                      prefixPath,
                      referenceClass.getReferenceClass(),
                      methodNamesAndSignatureList, contextWrapper);
              // Interfaces and abstract classes are rejected with IxnevioException. The metadata
              // above is still built first, so a failed cache lookup surfaces before this check.
              if (!referenceClass.isInterface() && !referenceClass.isAbstract()) {
                // Only concrete classes reach the LLM generator, and its list of file details is
                // returned unchanged.
                LLMFullTestGenerator llmFullTestGenerator = new LLMFullTestGenerator(metaData);
                return llmFullTestGenerator.generateUnitTestForClass();
              }
              throw new IxnevioException(className + " is not a testable class");
            });
  }

  @Override
  public CompareFinalResult compareTestFilesAndDeleteChangedMethods(
          final String projectId,
      final ClassLoader classLoader,
      final File originalTestFile,
      final File changedTestFile) {
    final ContextWrapper contextWrapper = new ContextWrapper(projectId, classLoader);

    return new ContextAwareOperation(contextWrapper)
        .execute(
            () -> {
              // The comparison gives one status per test method. Three outcomes follow, tested in
              // order: all SAME, some SAME, none SAME.
              CompareTestFiles compareTestFiles = new CompareTestFiles();
              CompareTestFilesResult compareTestFilesResult =
                  compareTestFiles.compare(originalTestFile, changedTestFile);
              // allMatch is true on an empty stream, so a comparison that finds no methods also
              // takes this all-unchanged branch and returns (true, empty, true).
              if (compareTestFilesResult.getMethods().stream()
                  .allMatch(
                      methodResult ->
                          methodResult.getStatus().equals(TestMethodStatus.SAME))) {
                return new CompareFinalResult(true, List.of(), true);
              }
              // Reached only when at least one method is not SAME. For example, statuses [SAME,
              // CHANGED, ADDED] pass anyMatch, so DeleteChangedMethods runs on changedTestFile and
              // the names it returns come back with the flags true and false.
              if (compareTestFilesResult.getMethods().stream()
                  .anyMatch(
                      methodResult ->
                          methodResult.getStatus().equals(TestMethodStatus.SAME))) {
                DeleteChangedMethods deleteChangedMethods = new DeleteChangedMethods();
                List<String> deletedMethods =
                    deleteChangedMethods.deleteChangedMethod(
                        changedTestFile, compareTestFilesResult);
                return new CompareFinalResult(true, deletedMethods, false);
              }
              // No method is SAME, for example [CHANGED, ADDED], so nothing is deleted and both
              // flags are false.
              return new CompareFinalResult(false, List.of(), false);
            });
  }
}
