/*
 * Renders Spring MVC controller tests for JUnit 5. renderInitial gives the shared test class the
 * WebMvcTest and ContextConfiguration annotations and adds a private autowired MockMvc field; no
 * runner annotation is added. Assert statements and the before-each and after-each methods go
 * through TestBodyGenerator, and renderAfterAllMethod nests a static SpringBootApplication
 * configuration class inside the test class.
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

public class SpringMvcJUnit5Renderer extends AbstractTestRenderer {

  public SpringMvcJUnit5Renderer(ClassLoader classLoader, TestTemplate testTemplate,
      TestOutputData generationContext) {
    super(classLoader, testTemplate, generationContext);
  }

  @Override
  public void renderInitial() {
    String autowiredAnnotation = "org.springframework.beans.factory.annotation.Autowired";
    String mockMvcClass = "org.springframework.test.web.servlet.MockMvc";
    String webMvcTestClass = "org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest";
    String contextConfigurationClass = "org.springframework.test.context.ContextConfiguration";

    TypeNameResolver typeNameResolver = new TypeNameResolver(this.classLoader);

    // add the imports
    ImportManager.addImportIfNeeded(autowiredAnnotation, this.generationContext);
    ImportManager.addImportIfNeeded(mockMvcClass, this.generationContext);
    ImportManager.addImportIfNeeded(webMvcTestClass, this.generationContext);

    // add the class annotations
    this.generationContext.getClassOrInterfaceDeclaration()
        .addAnnotation(typeNameResolver.resolveTypeName(webMvcTestClass, this.generationContext));


    // ContextConfiguration is resolved but not imported here; its classes member is the class
    // being tested followed by .class.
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
   * This class extends AbstractTestRenderer directly, so no atLeast import is added for verified
   * dependencies, and renderStatement gets null in place of the generation context.
   */
  @Override
  public String renderAssertStatement(StateData stateData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    return testBodyGenerator.renderStatement(stateData, this, null);
  }


  @Override
  public String getTestAnnotation() {
    return "org.junit.jupiter.api.Test";
  }

  @Override
  public String getIgnoreAnnotation() {
    return "org.junit.jupiter.api.Disabled";
  }

  @Override
  public void renderTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    // Adds the before-each method through TestBodyGenerator; renderDisabledTests below adds the
    // after-each method.
    testBodyGenerator.addBeforeEachMethod(this, testOutputData);
  }

  @Override
  public void renderDisabledTests(TestOutputData testOutputData) {
    TestBodyGenerator testBodyGenerator = new TestBodyGenerator(this.classLoader);
    testBodyGenerator.addAfterEachMethod(this, testOutputData);
  }

  @Override
  public void renderAfterAllMethod(TestGenerationData testGenerationData) {
    // add a spring boot application annotation class as a member class
    TypeNameResolver typeNameResolver = new TypeNameResolver(this.classLoader);
    String springBootApplicationAnnotation = "org.springframework.boot.autoconfigure.SpringBootApplication";
    ImportManager.addImportIfNeeded(springBootApplicationAnnotation, this.generationContext);
    // For a class being tested named OrderController and a template suffix S, the nested class is
    // named OrderControllerSConfig.
    String configClassName =
        this.generationContext.getClassBeingTest() + UnitTestLibraryTemplate.SPRING_MVC_JUNIT5.getTestFileNameSuffix()
            + "Config";
    // Only the static modifier is given, so the nested class has no access modifier; false makes
    // it a class, not an interface.
    ClassOrInterfaceDeclaration configClass =
        new ClassOrInterfaceDeclaration(Modifier.createModifierList(Modifier.staticModifier().getKeyword()), false,
            configClassName);
    // scanBasePackageClasses names the class under test, resolved through TypeNameResolver, so
    // component scanning covers that class's package.
    configClass.addAndGetAnnotation(typeNameResolver.resolveTypeName(springBootApplicationAnnotation, this.generationContext))
        .addPair("scanBasePackageClasses", typeNameResolver.resolveTypeName(
            testGenerationData.getClassLevelGenerationData().getClassUnderTest().getFullClassName(),
            this.generationContext)
            + ".class");
    // Appended as the last member of the test class at the time this method runs.
    this.generationContext.getClassOrInterfaceDeclaration().addMember(configClass);
  }
}
