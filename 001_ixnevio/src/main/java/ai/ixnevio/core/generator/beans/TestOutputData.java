/*
 * Collects what one generated test class needs: imports, fields, setup and teardown statements,
 * class-level mocks and per-path output keyed by path identifier. The constructor starts every
 * collection empty and reads the BATCH_JOB system property once, so later changes to the property
 * are not seen. Per-path entries are created lazily by getOrNewPathOutputData and read back by the
 * getPathOutputData overloads, which give null for an unknown path. Lombok's @Data supplies
 * getters for all fields and setters for the non-final ones.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.statements.TestFieldStatement;
import ai.ixnevio.core.generator.statements.TestMockStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.todocomment.TodoCommentForNotUnitTestableFactory;
import ai.ixnevio.core.generator.variables.ClassInfo;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class TestOutputData {
    private boolean batchJob;
    /**
     * Hash sets collapse duplicate statements according to TestStatement equality and keep no
     * insertion order, unlike the fieldStatements list.
     */
    private final Set<TestStatement> testImportStatementSet;
    private final Map<String, ClassInfo> classesInUse;
    private final List<TestFieldStatement> fieldStatements;
    private final Set<TestStatement> beforeEachStatements;
    private final Set<TestStatement> afterEachStatements;
    private TestStatement exceptionThrownStatement;
    private TestStatement targetStatement;
    /**
     * Shared by every lookup method below; the key is the test path name of the parameters that
     * created the entry.
     */
    private final Map<String, PathOutputData> pathOutputDataMap;
    private final String classBeingTest;
    private final String packageName;
    private CompilationUnit compilationUnit;
    private ClassOrInterfaceDeclaration classOrInterfaceDeclaration;

    private Map<Integer, String> orderOfPaths;

    private LanguageLevelTemplate languageLevelTemplate;

    private Set<TestMockStatement> classLevelMockedTestStatements;

    private Map<String, Boolean> needsRealCallByPathIdentifierMap;
    private Map<String, String> testngExceptionsThrownByPath;
    /**
     * Filled by Guice field injection, so it must be injected before getOrNewPathOutputData meets
     * a path it has not seen.
     */
    @Inject
    private TodoCommentForNotUnitTestableFactory todoCommentForNotUnitTestableFactory;

    public TestOutputData(String classBeingTest, String packageName, LanguageLevelTemplate languageLevelTemplate) {
        String property = System.getProperty("BATCH_JOB");

        // Only the exact, case-sensitive string "true" enables batch mode; an unset property or
        // "TRUE" leaves it false.
        this.batchJob = property != null && property.equals("true");
        this.classBeingTest = classBeingTest;
        this.packageName = packageName;
        this.pathOutputDataMap = new HashMap<>();
        this.testImportStatementSet = new HashSet<>();
        this.fieldStatements = new ArrayList<>();
        this.beforeEachStatements = new HashSet<>();
        this.afterEachStatements = new HashSet<>();
        this.orderOfPaths = new HashMap<>();
        this.classesInUse = new HashMap<>();
        this.languageLevelTemplate = languageLevelTemplate;
        this.classLevelMockedTestStatements = new HashSet<>();
        this.needsRealCallByPathIdentifierMap =  new HashMap<>();
        this.testngExceptionsThrownByPath =  new HashMap<>();
    }

    public PathOutputData getPathOutputData(String pathIdentifier) {
        PathOutputData pathOutputData = null;
        // Returns null instead of creating an entry, so callers must handle paths that were never
        // registered.
        if (pathOutputDataMap.containsKey(pathIdentifier)) {
            pathOutputData = pathOutputDataMap.get(pathIdentifier);
        }
        return pathOutputData;
    }

    public PathOutputData getPathOutputData(PathInputLevelGenerationData data) {
        PathOutputData pathOutputData = null;
        // Same lookup as the String overload, using the identifier carried by the generation data.
        if (pathOutputDataMap.containsKey(data.getPathIdentifier())) {
            pathOutputData = pathOutputDataMap.get(data.getPathIdentifier());
        }
        return pathOutputData;
    }

    public PathOutputData getOrNewPathOutputData(PathInputParameters pathInputParameters) {
        String pathIdentifier = pathInputParameters.getTestPathName();

        PathOutputData pathOutputData;
        // A second call with the same test path name returns the first instance, so per-path state
        // builds up on one object.
        if (pathOutputDataMap.containsKey(pathIdentifier)) {
            pathOutputData = pathOutputDataMap.get(pathIdentifier);
        } else {
            pathOutputData = createPathOutputData(pathInputParameters, pathIdentifier);
            pathOutputDataMap.put(pathIdentifier, pathOutputData);
        }

        return pathOutputData;
    }

    private PathOutputData createPathOutputData(PathInputParameters pathInputParameters, String pathIdentifier) {
        // The to-do flag is the inverse of the prover result: a solved path gets false, an
        // unsolved one true.
        boolean addCommentProblemNotSolved = !pathInputParameters.isProblemWasSolvedByProver();

        TodoCommentForNotUnitTestable todoCommentForNotUnitTestable = todoCommentForNotUnitTestableFactory.create(pathInputParameters);

        return new PathOutputData(pathIdentifier,
                addCommentProblemNotSolved,
                todoCommentForNotUnitTestable,
                pathInputParameters.targetMethodIsStatic());
    }
}
