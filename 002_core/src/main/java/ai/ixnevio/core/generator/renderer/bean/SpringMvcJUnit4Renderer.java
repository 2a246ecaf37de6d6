/*
 * Renders Spring MVC controller tests for JUnit 4. renderInitial gives the test class the
 * WebMvcTest, RunWith(SpringJUnit4ClassRunner) and ContextConfiguration annotations plus an
 * autowired MockMvc field. Assert statements and the before and after methods go through
 * TestBodyGenerator, and renderAfterAllMethod nests a static SpringBootApplication configuration
 * class. Every change is made on the class declaration held in the shared generation context, so
 * that declaration must exist before these methods run.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.TestBodyGenerator;
import ai.ixnevio.core.generator.util.TypeNameResolver;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

/**
 * Renderer for SpringMvc test with JUnit 4 test library
 */
public class SpringMvcJUnit4Renderer extends AbstractTestRenderer {

  public SpringMvcJUnit4Renderer(ClassLoader classLoader, TestTemplate testTemplate,
      TestOutputData generationContext) {
    super(classLoader, testTemplate, generationContext);
  }

  @Override
  public void renderInitial() {
    String autowiredAnnotation = "org.springframework.beans.factory.annotation.Autowired";
    String mockMvcClass = "org.springframework.test.web.servlet.MockMvc";
    String webMvcTestClass = "org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest";
    String contextConfigurationClass = "org.springframework.test.context.ContextConfiguration";
    String springJUnit4RunnerClass = "org.springframework.test.context.junit4.SpringJUnit4ClassRunner";
    String runWithClass = "org.junit.runner.RunWith";

    TypeNameResolver typeNameResolver = new TypeNameResolver(this.classLoader);

    // add the imports
    ImportManager.addImportIfNeeded(autowiredAnnotation, this.generationContext);
    ImportManager.addImportIfNeeded(mockMvcClass, this.generationContext);
    ImportManager.addImportIfNeeded(webMvcTestClass, this.generationContext);
    ImportManager.addImportIfNeeded(springJUnit4RunnerClass, this.generationContext);

    // add the class annotations
    this.generationContext.getClassOrInterfaceDeclaration()
        .addAnnotation(typeNameResolver.resolveTypeName(webMvcTestClass, this.generationContext));

    // The runner value is the literal simple name SpringJUnit4ClassRunner.class, which relies on
    // the runner import added above and does not go through the resolver.
    this.generationContext.getClassOrInterfaceDeclaration()
        .addSingleMemberAnnotation(
            typeNameResolver.resolveTypeName(runWithClass, this.generationContext),
            "SpringJUnit4ClassRunner.class");

    // The classes member names the class under test; for example, a class being tested named
    // OrderController gives classes = OrderController.class.
    this.generationContext.getClassOrInterfaceDeclaration()
        .addAndGetAnnotation(
            typeNameResolver.resolveTypeName(contextConfigurationClass, this.generationContext))
        .addPair("classes", generationContext.getClassBeingTest() + ".class");

    // add the autowired MockMvc field
    this.generationContext.getClassOrInterfaceDeclaration()
        .addField(typeNameResolver.resolveTypeName(mockMvcClass, this.generationContext), "mockMvc",
            Modifier.Keyword.PRIVATE)
        .addAndGetAnnotation(
            typeNameResolver.resolveTypeName(autowiredAnnotation, this.generationContext));

  }

  /**
   * This class extends AbstractTestRenderer rather than BaseStatementRenderer, so no atLeast
   * import is added for verified dependencies; TestBodyGenerator gets null in place of the
   * generation context.
   */
  @Override
  public String renderAssertStatement(StateData stateData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    return testBodyGenerator.renderTestStatement(stateData, this, null);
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
    testBodyGenerator.addBeforeMethod(this, testOutputData);
  }

  @Override
  public void renderDisabledTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    testBodyGenerator.addAfterMethod(this, testOutputData);
  }

  @Override
  public void renderAfterAllMethod(TestGenerationData testGenerationData) {
    // add a spring boot application annotation class as a member class
    TypeNameResolver typeNameResolver = new TypeNameResolver(this.classLoader);
    String springBootApplicationAnnotation = "org.springframework.boot.autoconfigure.SpringBootApplication";
    // Registers the SpringBootApplication import before that annotation's name is resolved below.
    ImportManager.addImportIfNeeded(springBootApplicationAnnotation, this.generationContext);
    // Joins the class being tested, the SPRING_MVC_JUNIT5 template's file-name suffix and Config;
    // for OrderController with suffix S, the result is OrderControllerSConfig.
    String configClassName =
        this.generationContext.getClassBeingTest() + UnitTestLibraryTemplate.SPRING_MVC_JUNIT5.getTestFileNameSuffix()
            + "Config";
    // Only the static modifier is given, so the nested class has no access modifier; the false
    // argument makes it a class, not an interface.
    ClassOrInterfaceDeclaration configClass =
        new ClassOrInterfaceDeclaration(Modifier.createModifierList(Modifier.staticModifier().getKeyword()), false,
            configClassName);
    // scanBasePackageClasses names the class under test by its resolved name, so Spring component
    // scanning starts from that class's package.
    configClass.addAndGetAnnotation(typeNameResolver.resolveTypeName(springBootApplicationAnnotation, this.generationContext))
        .addPair("scanBasePackageClasses", typeNameResolver.resolveTypeName(
            testGenerationData.getClassLevelGenerationData().getClassUnderTest().getFullClassName(),
            this.generationContext)
            + ".class");
    // The configuration class is appended after whatever members the test class holds at this
    // point.
    this.generationContext.getClassOrInterfaceDeclaration().addMember(configClass);
  }

}
