/*
 * Base for test renderers that write a generated test class into the JavaParser declaration held
 * by TestOutputData. renderAll walks the template's ordered stage processors and hands each one
 * this renderer. Stages then call back into the shared helpers here (imports, fields, class-level
 * mocks, target) and into the framework-specific abstract methods. All helpers change the same
 * outputData given at construction, so stage order decides member order in the output.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.core.generator.statements.TestFieldStatement;
import ai.ixnevio.core.generator.statements.TestMockStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.settings.TestLibraryVersion;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

public abstract class AbstractTestRenderer implements Renderer {

    @Getter
    private final LanguageLevelTemplate languageLevelTemplate;
    protected final TestTemplate template;
    protected final TestOutputData outputData;
    protected final TestLibraryVersion testLibraryVersion;

    protected AbstractTestRenderer(TestTemplate template, TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        this.template = template;
        this.outputData = outputData;
        // The language-level template comes from the output data, not from the constructor's
        // template argument.
        this.languageLevelTemplate = outputData.getLanguageLevelTemplate();
        this.testLibraryVersion = testLibraryVersion;
    }

    /**
     * Stage order is read from the template in the class metadata of testGenerationData, not from
     * the template field; the outputData argument goes to the stages, while the helpers below use
     * the constructor's copy.
     */
    public void renderAll(TestGenerationData testGenerationData, TestOutputData outputData) {
        TestTemplate testTemplate = testGenerationData.getClassLevelGenerationData().getClassMetaData().getTemplate();
        List<TestStageProcessor> testStageProcessors = testTemplate.stageOrderingForTest();
        for (TestStageProcessor testStageProcessor : testStageProcessors) {
            testStageProcessor.execute(testGenerationData, outputData, this);
        }

    }

    /**
     * Empty hooks that subclasses override when their framework needs class-level setup or a
     * trailing member.
     */
    @Override
    public void renderInitial() {

    }

    @Override
    public void renderAfterAllMethod(TestGenerationData inputData) {

    }

    /**
     * Statements are split into two groups: non-static imports render first, then everything else,
     * including any statement whose state data is not ImportStateData. Within a group, HashSet
     * iteration order applies.
     */
    public void renderImports() {
        Set<TestStatement> nonStaticImportStatementSet = new HashSet<>();
        Set<TestStatement> staticImportStatementSet = new HashSet<>();
        outputData.getTestImportStatementSet().forEach(importStatement -> {
            StateData stateData = importStatement.getStateData();
            if (stateData instanceof ImportStateData sd && !sd.isStatic()) {
                nonStaticImportStatementSet.add(importStatement);
            } else {
                staticImportStatementSet.add(importStatement);
            }
        });
        nonStaticImportStatementSet.forEach(s -> s.render(this));
        staticImportStatementSet.forEach(s -> s.render(this));
    }

    public void renderFieldStatements() {
        List<TestFieldStatement> fieldStatements = outputData.getFieldStatements();
        for (TestFieldStatement fieldStatement : fieldStatements) {
            fieldStatement.render(this);
        }
    }

    /**
     * Class-level mocks become private final fields named by their mock variable. They are added
     * in ascending name order, so the output does not depend on set iteration. Statements without
     * MockStateData are skipped, and when names repeat the map keeps the last data seen.
     */
    public void renderClassLevelMocks() {
        Set<TestMockStatement> testMockStatementSet = outputData.getClassLevelMockedTestStatements();
        List<String> mockVarNames = new ArrayList<>();
        Map<String, MockStateData> mockVarMap = new HashMap<>();
        for (TestMockStatement testMockStatement : testMockStatementSet) {
            if (testMockStatement.getStateData() instanceof MockStateData mockStateData) {
                mockVarNames.add(mockStateData.getMockVarName());
                mockVarMap.put(mockStateData.getMockVarName(), mockStateData);
            }
        }
        Collections.sort(mockVarNames);
        for (String varName : mockVarNames) {
            MockStateData mockStateData = mockVarMap.get(varName);
            // Without a uuid the initializer is mock(Type.class); with uuid "abc" it becomes
            // mock(Type.class, "abc"), where Type is the mock class name.
            if (mockStateData.getUuid() == null) {
                outputData.getClassOrInterfaceDeclaration().addFieldWithInitializer(mockStateData.getSimpleClassName(), mockStateData.getMockVarName(),
                        new MethodCallExpr("mock", new ClassExpr(new ClassOrInterfaceType(null, mockStateData.getMockClassName()))), Modifier.Keyword.PRIVATE, Modifier.Keyword.FINAL);

            } else {
                outputData.getClassOrInterfaceDeclaration().addFieldWithInitializer(mockStateData.getSimpleClassName(), mockStateData.getMockVarName(),
                        new MethodCallExpr("mock", new ClassExpr(new ClassOrInterfaceType(null, mockStateData.getMockClassName())),
                                new StringLiteralExpr(mockStateData.getUuid())), Modifier.Keyword.PRIVATE, Modifier.Keyword.FINAL);
            }
        }
    }


    public void renderTargetStatement() {
        // The target statement is optional; nothing is rendered when it is absent.
        if (outputData.getTargetStatement() != null) {
            outputData.getTargetStatement().render(this);
        }
    }


    /**
     * Framework-specific steps that stages invoke: lifecycle methods, per-path method setup and
     * annotations, the variable-creation, act and assert statement groups, and writing the final
     * test file.
     */
    public abstract void createBeforeEachMethod(TestOutputData outputData);

    public abstract void createAfterEachMethod(TestOutputData outputData);

    public abstract void setupAllMethods(PathInputLevelGenerationData generationData);

    public abstract void setupAnnotationsForMethod(MethodDeclaration methodDeclaration,
                                                   PathInputLevelGenerationData generationData);

    public abstract void renderAllActStatementsForPath(PathInputLevelGenerationData generationData,
                                                       List<TestStatement> statements);

    public abstract void renderAllVariableCreationStatementsForPath(PathInputLevelGenerationData generationData,
                                                                    List<TestStatement> statements);

    public abstract void renderAllAssertStatementsForPath(PathInputLevelGenerationData generationData,
                                                          List<TestStatement> statements);

    public abstract void generateTestFileWritingParser(TestOutputData outputData, TestGenerationData testGenerationData);


    public abstract String addParticularTodoStatement(StateData data, String todoMessage);


    public abstract String renderFieldAccessStatement(StateData data);

}
