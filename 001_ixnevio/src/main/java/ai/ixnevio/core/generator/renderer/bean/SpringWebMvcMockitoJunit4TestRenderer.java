/*
 * Renderer for Spring Web MVC tests on JUnit 4. It turns the test class into a Spring test context
 * with an injected MockMvc field and reuses the JUnit 4 timeout rule, assertions and lifecycle
 * methods. After all methods it appends a nested static configuration class. Class-level additions
 * go straight onto the shared class declaration in outputData.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class SpringWebMvcMockitoJunit4TestRenderer extends TestRenderer {

    public SpringWebMvcMockitoJunit4TestRenderer(String testClassName, TestTemplate template, TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        super(testClassName, template, testLibraryVersion, outputData);
    }

    @Override
    public void renderInitial() {
        String autowired = "org.springframework.beans.factory.annotation.Autowired";
        String mockMvc = "org.springframework.test.web.servlet.MockMvc";
        String webMvcTest = "org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest";
        String contextConfiguration = "org.springframework.test.context.ContextConfiguration";
        String springControllerClass = "org.springframework.test.context.junit4.SpringJUnit4ClassRunner";
        String runWith = "org.junit.runner.RunWith";

        ImportUtil.addImportToCompilationUnit(autowired, outputData);
        ImportUtil.addImportToCompilationUnit(mockMvc, outputData);
        ImportUtil.addImportToCompilationUnit(webMvcTest, outputData);
        ImportUtil.addImportToCompilationUnit(springControllerClass, outputData);
        // Annotations use the name returned by extractClassNameForImport. The RunWith value is the
        // literal text SpringJUnit4ClassRunner.class, which relies on the runner import added just
        // above.
        outputData.getClassOrInterfaceDeclaration().addAnnotation(GeneratorClassUtil.extractClassNameForImport(webMvcTest, outputData));
        outputData.getClassOrInterfaceDeclaration().addSingleMemberAnnotation(GeneratorClassUtil.extractClassNameForImport(runWith, outputData), "SpringJUnit4ClassRunner.class");
        NormalAnnotationExpr normalAnnotationExpr = outputData.getClassOrInterfaceDeclaration().addAndGetAnnotation(
                GeneratorClassUtil.extractClassNameForImport(contextConfiguration, outputData));
        // ContextConfiguration gets classes set to the extracted class name of the class under
        // test plus ".class", so the context is built from that class.
        normalAnnotationExpr.addPair("classes", ClassUtil.extractClassName(outputData.getClassBeingTest()) + ".class");

        // A private MockMvc field named mockMvc is added and marked @Autowired so that Spring
        // injects it.
        FieldDeclaration fieldDeclaration = outputData.getClassOrInterfaceDeclaration()
                .addField(GeneratorClassUtil.extractClassNameForImport(mockMvc, outputData), "mockMvc", Modifier.Keyword.PRIVATE);
        fieldDeclaration.addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(autowired, outputData));
    }

    @Override
    public void renderFieldStatements() {
        // The timeout rule is added before the other field statements, as in the plain JUnit 4
        // renderer.
        RenderUtil.renderTimeoutRuleForJunit4(outputData);
        super.renderFieldStatements();
    }

    @Override
    public String renderAssertStatement(StateData data) {
        // Shares its assert rendering with Junit4TestRenderer but passes null as the output-data
        // argument.
        return RenderUtil.renderAssertForJunit4AndSpringWebMvc(data, this, null);
    }

    @Override
    public String getTestAnnotation() {
        return "org.junit.Test";
    }

    @Override
    public void createBeforeEachMethod(TestOutputData outputData) {
        RenderUtil.renderBeforeEachForJunit4(this, outputData);
    }

    @Override
    public void createAfterEachMethod(TestOutputData outputData) {
        RenderUtil.renderAfterEachForJunit4(this, outputData);
    }

    @Override
    public void renderAfterAllMethod(TestGenerationData inputData) {
        String springBootApplication = "org.springframework.boot.autoconfigure.SpringBootApplication";
        ImportUtil.addImportToCompilationUnit(springBootApplication, outputData);
        // The config class name is the extracted name of the class under test, followed by the
        // JUnit 5 test-file suffix and "Config".
        String configClassName = ClassUtil.extractClassName(outputData.getClassBeingTest()) + UnitTestLibraryTemplate.JUNIT_5.getTestFileNameSuffix() + "Config";
        ClassOrInterfaceDeclaration configClassDeclaration = new ClassOrInterfaceDeclaration(Modifier.createModifierList(Modifier.Keyword.STATIC), false, configClassName);
        NormalAnnotationExpr springBootAnnotation = configClassDeclaration.addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(springBootApplication, outputData));
        // scanBasePackageClasses points at the class being generated for, using its imported name,
        // so component scanning starts from that class's package.
        springBootAnnotation.addPair("scanBasePackageClasses",
                GeneratorClassUtil.extractClassNameForImport(inputData.getClassLevelGenerationData().getFullClassName(), outputData) + ".class");
        // Adding it as a member nests the static config class inside the test class, so the file
        // carries its own Spring Boot application for the test context.
        outputData.getClassOrInterfaceDeclaration().addMember(configClassDeclaration);

    }

}
