/*
 * Configures a generated test class for Spring Web MVC slice testing on JUnit 5 by adding Spring
 * annotations, imports and members to the JavaParser class declaration held in the shared output
 * data. renderInitial runs first. It lays down the JUnit 5 scaffolding, the @WebMvcTest and
 * @ContextConfiguration class annotations and an autowired MockMvc field. renderAfterAllMethod
 * runs at the end and nests a static @SpringBootApplication configuration class inside the test
 * class. Before-each, after-each and assertion rendering go to the shared RenderUtil helpers, so
 * this renderer differs from a plain JUnit 5 one mainly in its Spring setup.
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

@EqualsAndHashCode
public class SpringWebMvcMockitoJunit5TestRenderer extends TestRenderer {

    /**
     * The name, template, library version and output data are kept by the parent, and every later
     * rendering step in this class writes into that same output data.
     */
    public SpringWebMvcMockitoJunit5TestRenderer(final String testClassName,
                                                 final TestTemplate template,
                                                 final TestLibraryVersion testLibraryVersion,
                                                 final TestOutputData outputData) {
        super(testClassName, template, testLibraryVersion, outputData);
    }

    @Override
    public void renderInitial() {
        // The JUnit 5 base setup comes first. The helper is told whether the configured JUnit 5
        // version supports thread mode.
        RenderUtil.renderInitialForJunit5(outputData, testLibraryVersion.isJunit5WithThreadModeSupport());

        // Add necessary imports for Spring Boot Web MVC and Autowired
        String autowired = "org.springframework.beans.factory.annotation.Autowired";
        String mockMvc = "org.springframework.test.web.servlet.MockMvc";
        String webMvcTest = "org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest";
        String contextConfiguration = "org.springframework.test.context.ContextConfiguration";
        ImportUtil.addImportToCompilationUnit(autowired, outputData);
        ImportUtil.addImportToCompilationUnit(mockMvc, outputData);
        ImportUtil.addImportToCompilationUnit(webMvcTest, outputData);

        // Add the Spring Boot Web MVC Test annotation
        outputData.getClassOrInterfaceDeclaration().addAnnotation(GeneratorClassUtil.extractClassNameForImport(webMvcTest, outputData));

        // Add the ContextConfiguration annotation pointing to the class under test
        NormalAnnotationExpr contextConfigurationAnnotation = outputData.getClassOrInterfaceDeclaration().addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(contextConfiguration, outputData));
        // The classes attribute is written as source text: the name ClassUtil extracts from the
        // class under test, followed by ".class".
        contextConfigurationAnnotation.addPair("classes", ClassUtil.extractClassName(outputData.getClassBeingTest()) + ".class");

        // Add an autowired MockMvc field in the test class
        FieldDeclaration mock = outputData.getClassOrInterfaceDeclaration().addField(
                GeneratorClassUtil.extractClassNameForImport(mockMvc, outputData),
                "mockMvc",
                Modifier.Keyword.PRIVATE);
        // The field gets no initializer. Spring injects the MockMvc instance through the
        // @Autowired annotation added here.
        mock.addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(autowired, outputData));
    }

    @Override
    public String renderAssertStatement(StateData stateData) {
        // A null output data argument is passed here, while the TestNG renderer passes its output
        // data to the same helper.
        return RenderUtil.renderAssertForJunit5AndSpringWebMvcAndTestNg(stateData, this, null);
    }

    @Override
    public String getTestAnnotation() {
        // The name is fully qualified, so it can be imported and also shortened for use as an
        // annotation.
        return "org.junit.jupiter.api.Test";
    }

    @Override
    public void createBeforeEachMethod(final TestOutputData outputData) {
        RenderUtil.renderBeforeEachForJunit5(this, outputData, "org.junit.jupiter.api.BeforeEach");
    }

    @Override
    public void createAfterEachMethod(final TestOutputData outputData) {
        RenderUtil.renderAfterEachForJunit5(this, outputData, "org.junit.jupiter.api.AfterEach");
    }

    @Override
    public void renderAfterAllMethod(final TestGenerationData inputData) {
        String springBootApplication = "org.springframework.boot.autoconfigure.SpringBootApplication";
        ImportUtil.addImportToCompilationUnit(springBootApplication, outputData);

        // Add the embedded @SpringBootApplication class
        String configClassName = ClassUtil.extractClassName(outputData.getClassBeingTest()) + UnitTestLibraryTemplate.JUNIT_5.getTestFileNameSuffix() + "Config";
        // The static modifier lets the nested class be created without an instance of the
        // enclosing test class. The false argument makes it a class rather than an interface.
        ClassOrInterfaceDeclaration configClassDeclaration = new ClassOrInterfaceDeclaration(Modifier.createModifierList(Modifier.staticModifier().getKeyword()),
                false,
                configClassName);

        NormalAnnotationExpr springBootAnnotation = configClassDeclaration.addAndGetAnnotation(
                GeneratorClassUtil.extractClassNameForImport(springBootApplication, outputData));
        // scanBasePackageClasses points component scanning at the class named by the input's full
        // class name. That name is written as import-aware short name plus ".class".
        springBootAnnotation.addPair("scanBasePackageClasses", GeneratorClassUtil.extractClassNameForImport(inputData.getClassLevelGenerationData().getFullClassName(),
                outputData) + ".class");

        // Add the static configuration class under the test class, making it embedded
        outputData.getClassOrInterfaceDeclaration().addMember(configClassDeclaration);
    }
}
