package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.core.generator.statements.MockFieldsStatement;
import ai.ixnevio.core.generator.statements.MockVariableStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;

import com.github.javaparser.ast.Modifier;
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

/**
 * Abstract class responsible for traversing the methods and the various statements within
 */
public abstract class AbstractRenderer implements Renderer {

  /**
   * Subclasses reach this only through getLanguageTemplate.
   */
  private final LanguageLevelTemplate languageLevelTemplate;

  /**
   * The classloader
   */
  protected final ClassLoader classLoader;

  /**
   * Test template of the given language
   */
  protected final TestTemplate testTemplate;

  /**
   * TestOutputData is the build object that keeps track of all the generation information
   */
  protected final TestOutputData generationContext;

  /**
   * Constructor
   *
   * @param classLoader     the classloader
   * @param testTemplate    the test template
   * @param generationContext the test output data
   */
  protected AbstractRenderer(ClassLoader classLoader, TestTemplate testTemplate,
                             TestOutputData generationContext) {
    this.classLoader = classLoader;
    this.testTemplate = testTemplate;
    this.generationContext = generationContext;
    // Read once here; later changes to the context's language template are not seen through
    // getLanguageTemplate.
    this.languageLevelTemplate = generationContext.getLanguageLevelTemplate();
  }

  /**
   * Method to execute all renderer stages
   *
   * @param testGenerationData the test generation data
   * @param testOutputData     the test output data passed to every stage
   */
  public void executeStages(TestGenerationData testGenerationData, TestOutputData testOutputData) {

    // The configured unit test library decides the stage order, and each stage is handed this
    // renderer so it can call back into the render methods.
    List<TestStageProcessor> stages =
        testGenerationData.getClassLevelGenerationData().getGenerationConfig().getUnitTestLibrary()
            .stageOrderingForTest();
    for (TestStageProcessor stage : stages) {
      stage.execute(testGenerationData, testOutputData, this);
    }
  }

  /**
   * Render initialization statement for target
   */
  @Override
  public void renderInitial() {
    // by default do nothing
  }

  /**
   * Render the output statement after all
   *
   * @param testGenerationData test generation data
   */
  @Override
  public void renderAfterAllMethod(TestGenerationData testGenerationData) {
    // by default do nothing
  }

  /**
   * Render Statements; non-static imports are rendered before all others
   */
  public void renderStatements() {
    // Two passes make every non-static import render before any static import or non-import
    // statement. Order inside each group follows HashSet iteration and is not fixed.
    Set<TestStatement> declarationStatements = new HashSet<>();
    Set<TestStatement> nonDeclarationStatements = new HashSet<>();

    generationContext.getTestImportStatementSet().forEach(statement -> {

      if (statement.getStateData() instanceof ImportStateData statementData) {
        if (!statementData.isStatic()) {
          declarationStatements.add(statement);
        } else {
          nonDeclarationStatements.add(statement);
        }
      } else {
        nonDeclarationStatements.add(statement);
      }

    });

    // The first group must finish before the second starts; merging the two loops would lose the
    // import ordering.
    declarationStatements.forEach(statement -> statement.render(this));
    nonDeclarationStatements.forEach(statement -> statement.render(this));
  }

  /**
   * Render the mock statements
   */
  public void renderTestStatements() {
    for (MockFieldsStatement mockFieldsStatement : generationContext.getFieldStatements()) {
      mockFieldsStatement.render(this);
    }
  }

  /**
   * Render the mock field declarations in the output structure, sorted by variable name
   */
  public void addMockFieldDeclarations() {

    // Only MockStateData entries are kept; other statements produce no field.
    Set<MockVariableStatement> mockVariableStatements =
        generationContext.getClassLevelMockedTestStatements();
    List<String> mockVariableNames = new ArrayList<>();
    Map<String, MockStateData> mockStateDataByName = new HashMap<>();

    for (MockVariableStatement mockVariableStatement : mockVariableStatements) {
      if (mockVariableStatement.getStateData() instanceof MockStateData stateData) {
        mockVariableNames.add(stateData.getMockVarName());
        mockStateDataByName.put(stateData.getMockVarName(), stateData);
      }
    }
    // Sorting by name gives the same field order on every run, whatever order the set iterates in.
    Collections.sort(mockVariableNames);

    for (String mockVariable : mockVariableNames) {
      MockStateData stateData = mockStateDataByName.get(mockVariable);

      // Without a uuid the field is initialised as mock(Type.class); with one it becomes
      // mock(Type.class, "uuid"), and Mockito uses that string as the mock's name. Both forms are
      // private final fields typed by the simple class name.
      if (stateData.getUuid() == null) {
        generationContext.getClassOrInterfaceDeclaration()
            .addFieldWithInitializer(stateData.getSimpleClassName(), stateData.getMockVarName(),
                new MethodCallExpr("mock", new ClassExpr(
                    new ClassOrInterfaceType(null, stateData.getMockClassName()))),
                Modifier.Keyword.PRIVATE,
                Modifier.Keyword.FINAL);
      } else {
        generationContext.getClassOrInterfaceDeclaration()
            .addFieldWithInitializer(stateData.getSimpleClassName(), stateData.getMockVarName(),
                new MethodCallExpr("mock", new ClassExpr(
                        new ClassOrInterfaceType(null, stateData.getMockClassName())),
                    new StringLiteralExpr(stateData.getUuid())),
                Modifier.Keyword.PRIVATE,
                Modifier.Keyword.FINAL);
      }

    }
  }

  /**
   * Render the target statement, if there is one
   */
  public void renderFinalizer() {
    // Does nothing when no target statement was set.
    if (generationContext.getTargetStatement() != null) {
      generationContext.getTargetStatement().render(this);
    }
  }

  /***** BELOW METHODS ARE TO BE IMPLEMENTED BY THE CONCRETE RENDERER *****/


  /**
   * Render the tests into the output data
   *
   * @param testOutputData the output data
   */
  public abstract void renderTests(TestOutputData testOutputData);

  /**
   * Render the disabled tests into the output data
   *
   * @param testOutputData the output data
   */
  public abstract void renderDisabledTests(TestOutputData testOutputData);

  /**
   * Render the test method
   *
   * @param methodData the input data
   */
  public abstract void renderTestMethod(PathInputLevelGenerationData methodData);

  /**
   * Render any setup methods
   *
   * @param methodData    the method data
   * @param setupMethods  the list of setup methods
   */
  public abstract void renderSetupMethods(PathInputLevelGenerationData methodData, List<TestStatement> setupMethods);

  /**
   * Add the given statements to the test method body
   *
   * @param methodData      PathInputLevelTestGenerationData containing setup data
   * @param testStatements  the test statements to be added
   */
  public abstract void renderTestBodies(PathInputLevelGenerationData methodData, List<TestStatement> testStatements);

  /**
   * Render the teardown methods in the output structure
   *
   * @param methodData        the path input level test generation data
   * @param teardownMethods   the list of teardown statements
   */
  public abstract void renderTeardownMethods(PathInputLevelGenerationData methodData,
                                             List<TestStatement> teardownMethods);


  /**
   * Render the test class.
   *
   * @param testOutputData     The test output data containing all method data
   * @param testGenerationData test generation data
   */
  public abstract void renderTestClass(TestOutputData testOutputData,
                                       TestGenerationData testGenerationData);

  /**
   * Render statement as a string.
   *
   * @param stateData       the state data
   * @param importStatement the statement of the import
   * @return concrete string representation of the statement
   */
  public abstract String renderStatementAs(StateData stateData, String importStatement);

  /**
   * Render statement as a string.
   *
   * @param stateData data containing statement data
   * @return the string representation of the statement
   */
  public abstract String renderStatement(StateData stateData);

  /**
   * Returns the template cached by the constructor.
   */
  public LanguageLevelTemplate getLanguageTemplate() {
    return languageLevelTemplate;
  }

}
