/*
 * Renders tests in JUnit 4 form. Statement bodies and the before and after methods are delegated
 * to TestBodyGenerator, and an expected exception becomes a public field carrying a Rule
 * annotation. The test and ignore annotations use the org.junit names. Each call builds a fresh
 * TestBodyGenerator or TypeNameResolver from the class loader, so nothing is kept between calls
 * except the shared generation context.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.ExceptionThrownStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.TestBodyGenerator;
import ai.ixnevio.core.generator.util.TypeNameResolver;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;

import org.assertj.core.util.Strings;

/**
 * Renderer to write statements according to the JUnit rules
 */
public class JUnit4Renderer extends BaseStatementRenderer {

  public JUnit4Renderer(ClassLoader classLoader, TestTemplate testTemplate,
      TestOutputData generationContext) {
    super(classLoader, testTemplate, generationContext);
  }

  @Override
  protected String renderStatementBody(StateData stateData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    // Calls renderTestStatement, whereas the JUnit 5 renderers call renderStatement for the same
    // state data.
    return testBodyGenerator.renderTestStatement(stateData, this, this.generationContext);
  }

  @Override
  public String renderExceptionThrownStatement(StateData stateData) {
    if (stateData instanceof ExceptionThrownStateData exceptionThrownStateData) {
      TypeNameResolver typeNameResolver = new TypeNameResolver(this.classLoader);
      String exceptionType = typeNameResolver.resolveTypeName(
          exceptionThrownStateData.getExceptionThrownType(), this.generationContext);
      // The initializer is a call built from the resolved type name and the function name; for
      // example, type ExpectedException and function none give ExpectedException.none().
      FieldDeclaration expectedException = this.generationContext.getClassOrInterfaceDeclaration()
          .addFieldWithInitializer(exceptionType, exceptionThrownStateData.getExceptionName(),
              new MethodCallExpr(
                  Strings.concat(exceptionType, ".", exceptionThrownStateData.getFunctionName())),
              Modifier.Keyword.PUBLIC);

      String rule = "org.junit.Rule";
      ImportManager.addImportIfNeeded(rule, this.generationContext);
      expectedException.addAnnotation(typeNameResolver.resolveTypeName(rule, this.generationContext));
    }
    // Returns null in every case; the work is done by adding the field to the class declaration,
    // and state data that is not an exception adds nothing.
    return null;
  }

  @Override
  public String getTestAnnotation() {
    return "org.junit.Test";
  }

  @Override
  public String getIgnoreAnnotation() {
    return "org.junit.Ignore";
  }

  @Override
  public void renderTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    // For JUnit 4, rendering tests means adding the before method; renderDisabledTests below adds
    // the after method.
    testBodyGenerator.addBeforeMethod(this, testOutputData);
  }

  @Override
  public void renderDisabledTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    testBodyGenerator.addAfterMethod(this, testOutputData);
  }
}
