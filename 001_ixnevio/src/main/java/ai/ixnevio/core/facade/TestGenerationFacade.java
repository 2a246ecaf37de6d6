/*
 * Declares the operations behind test generation. They build class information and class models,
 * extract and diff test input parameters, and generate test code. They also post-process generated
 * tests after compilation or execution failures, and compare a new test file with an old one. Most
 * methods take a project id and class loader pair, and each call carries all the state it needs.
 */
package ai.ixnevio.core.facade;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.vo.CompareFinalResult;
import ai.ixnevio.core.facade.vo.CompilationErrorContext;
import ai.ixnevio.core.facade.vo.MethodAndPathsPair;
import ai.ixnevio.core.facade.vo.MethodAndSolvedPathsResult;
import ai.ixnevio.core.facade.vo.MethodsToComment;
import ai.ixnevio.core.facade.vo.PostProcessingInput;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;
import ai.ixnevio.core.generator.extractor.TodoCommentExtractor;
import ai.ixnevio.core.input.diff.DiffResult;
import ai.ixnevio.core.parser.ClassModelCreationStrategyType;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.source.IxnevioParserSourceCodeExtractor;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

public interface TestGenerationFacade {

    void initSourceCodeExtractor(String projectId, List<String> sourceRoots);

    TestInputParameters extractInputParametersFromTest(String projectId, ClassLoader classLoader, ClassModel testClassModel, ClassModel sourceClassModel, TargetClass targetClass);

    TestInputParameters extractTestInputParameters(String projectId, ClassLoader classLoader, ClassModel classModel);

    TodoCommentExtractor getTodoCommentExtractor(PathInputParameters pathInputParameters);

    ClassInformation buildClassInformation(String projectId, ClassLoader classLoader, String className);

    /**
     * Builds the model synchronously, unlike the overload that returns a running task.
     */
    ClassModel createClassModel(String projectId, ClassLoader classLoader, ClassInformation classInformation);

    DiffResult analyzeDifferences(String projectId, ClassLoader classLoader, TestInputParameters newParameters, TestInputParameters previousParameters);

    /**
     * Returns the task paired with its Future, so the caller can wait on the result and also call
     * ModelCreatorRunnable.cancel to reach the creator directly.
     */
    Pair<ModelCreatorRunnable, Future<ClassModel>> createClassModel(String projectId, ClassLoader classLoader, ClassModelCreationStrategyType classModelCreationStrategyType, ClassInformation ci, List<String> changedMethods, String extractedTestClassName);

    /**
     * Takes the class model together with pairs of methods and paths, and returns one result list
     * for the given pairs.
     */
    List<MethodAndSolvedPathsResult> recalculateSuggestedValues(String projectId, ClassLoader classLoader, ClassModel classModel, List<MethodAndPathsPair> methodAndPathsPairs);

    /**
     * The arguments from testClassName through reconcile match the GeneratorParameters constructor
     * that derives the package name, with testFile and previousParameters in the roles of
     * oldTestFile and savedTestInputParams. The Formatter is passed alongside them.
     */
    String generate(String projectId, ClassLoader classLoader, String testClassName, TestInputParameters parameters, UnitTestLibraryTemplate template, TestLibraryVersion testLibraryVersion, File testFile, TestInputParameters previousParameters, Integer javaVersion, Formatter formatter, boolean reconcile);

    List<MethodInformation> getMethodsToAnalyze(String projectId, ClassLoader classLoader, ClassInformation ci);

    /**
     * Clears state through a static call on IxnevioParserSourceCodeExtractor, so it is not limited
     * to one project.
     */
    default void clearParserSourceCodeExtractor() {
        IxnevioParserSourceCodeExtractor.clearJavaParserFacade();
    }

    /**
     * Called after compilation fails; it receives both the error contexts and the methods to
     * comment, as two separate lists.
     */
    void postProcessingAfterCompilationFailure(String projectId,
                                               ClassLoader classLoader,
                                               List<CompilationErrorContext> compilationErrorsContext,
                                               List<MethodsToComment> compilationErrors,
                                               Formatter formatter);

    /**
     * Called after test execution, with the entries listed as incorrect and the library template
     * used for generation.
     */
    void postProcessingAfterTestExecution(String projectId,
                                          ClassLoader classLoader,
                                          List<PostProcessingInput> incorrect,
                                          UnitTestLibraryTemplate template,
                                          Formatter formatter);

    /**
     * Generates tests for one class and returns the details of the test files produced, for the
     * source file and paths given.
     */
    List<TestFileDetails> generateTestsForFile(String projectId, String className, String pathToSaveFile,
                                               final String generatedTestFilePackage, final String sourceFilePath,
                                               final String prefixPath, final ClassLoader classLoader,
                                               final Formatter formatter, final Map<String, String> methodNamesAndSignatureList);

    /**
     * Takes the newly generated test file and the old test file for the same project and class
     * loader, and reports the outcome as a CompareFinalResult.
     */
    CompareFinalResult compareTestFilesAndDeleteChangedMethods(final String projectId,
                                                              final ClassLoader classLoader,
                                                              final File newTestFile,
                                                              final File oldTestFile);

}
