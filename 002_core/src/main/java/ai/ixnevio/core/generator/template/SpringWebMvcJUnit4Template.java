/*
 * Configures Spring Web MVC test generation on JUnit 4: a public class and public methods, Spring
 * Boot's MockBean as the mock annotation, no inject-mocks annotation, and mock fields kept at
 * class level. Its handlers replace plain Mockito field and result handling with constructor
 * mocks, servlet-request removal, MockMvc request building and MockMvc assertions, plus a Spring
 * Boot application handler. Stage order and class-loader sharing match the other templates.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.JUnitAssertTrueGenerator;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.SpringBootApplicationHandler;
import ai.ixnevio.core.generator.handlers.StaticParameterHandler;
import ai.ixnevio.core.generator.handlers.StaticVariableHandler;
import ai.ixnevio.core.generator.handlers.StaticMockHandler;
import ai.ixnevio.core.generator.handlers.BeforeMocksHandler;
import ai.ixnevio.core.generator.handlers.BranchHandler;
import ai.ixnevio.core.generator.handlers.TestClassImportHandler;
import ai.ixnevio.core.generator.handlers.MockMvcRequestHandler;
import ai.ixnevio.core.generator.handlers.FieldInputHandler;
import ai.ixnevio.core.generator.handlers.ConstructorMockHandler;
import ai.ixnevio.core.generator.handlers.ServletRequestRemovalHandler;
import ai.ixnevio.core.generator.handlers.InputValueHandler;
import ai.ixnevio.core.generator.handlers.GenericExceptionHandler;
import ai.ixnevio.core.generator.handlers.AutoCloseableMocksHandler;
import ai.ixnevio.core.generator.handlers.JUnit4MockMvcAssertionHandler;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.core.generator.stage.RenderInitialStageProcessor;
import ai.ixnevio.core.generator.stage.RenderClassLevelStageProcessor;
import ai.ixnevio.core.generator.stage.ArrangeStatementsStageProcessor;
import ai.ixnevio.core.generator.stage.CollectInitStatementsStageProcessor;
import ai.ixnevio.core.generator.stage.CommentOutStatementsStageProcessor;
import ai.ixnevio.core.generator.template.bean.TestTemplate;

import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.Modifier;

import java.util.Arrays;
import java.util.List;

public class SpringWebMvcJUnit4Template implements TestTemplate {

    /**
     * Shared by each handler built in getRegisteredHandlers.
     */
    private final ClassLoader classLoader;

    public SpringWebMvcJUnit4Template(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * JUnit 4 requires a public test class.
     */
    @Override
    public AccessSpecifier getClassAccessModifier() {
        return AccessSpecifier.PUBLIC;
    }

    /**
     * JUnit 4 also requires public test methods.
     */
    @Override
    public Modifier.Keyword getMethodAccessModifier() {
        return Modifier.Keyword.PUBLIC;
    }

    /**
     * Backed by SPRING_MVC_JUNIT4, so the name and the enum constant agree.
     */
    @Override
    public String getName() {
        return UnitTestLibraryTemplate.SPRING_MVC_JUNIT4.getTemplateName();
    }

    @Override
    public List<TestStageProcessor> stageOrderingForTest() {
        return List.of(new RenderInitialStageProcessor(),
                new RenderClassLevelStageProcessor(),
                new ArrangeStatementsStageProcessor(),
                new CollectInitStatementsStageProcessor(),
                new CommentOutStatementsStageProcessor());
    }

    /**
     * Spring Boot's MockBean registers each mock as a bean in the application context, where
     * MockMvc-driven controllers pick it up.
     */
    @Override
    public String mockClass() {
        return "org.springframework.boot.test.mock.mockito.MockBean";
    }

    /**
     * null signals that no inject-mocks annotation applies, so any caller building an annotation
     * from this value needs a null check.
     */
    @Override
    public String injectMocksClass() {
        return null;
    }

    /**
     * Uses ConstructorMockHandler instead of MockFieldHandler and ConstructorParameterHandler.
     * Checks come from JUnit4MockMvcAssertionHandler with JUnitAssertTrueGenerator. Unlike the
     * JUnit 5 Spring list, there is no BeanStatementDeduplicator. The list from Arrays.asList is
     * fixed-size.
     */
    @Override
    public List<DataHandler> getRegisteredHandlers() {
        return Arrays.asList(
                new TestClassImportHandler(classLoader),
                new ConstructorMockHandler(classLoader),
                new BeforeMocksHandler(classLoader),
                new AutoCloseableMocksHandler(classLoader),
                new StaticVariableHandler(classLoader),
                new InputValueHandler(classLoader),
                new StaticParameterHandler(classLoader),
                new FieldInputHandler(classLoader),
                new ServletRequestRemovalHandler(classLoader),
                new MockMvcRequestHandler(classLoader),
                new JUnit4MockMvcAssertionHandler(classLoader),
                new JUnitAssertTrueGenerator(classLoader),
                new StaticMockHandler(classLoader),
                new GenericExceptionHandler(classLoader),
                new BranchHandler(classLoader),
                new SpringBootApplicationHandler(classLoader)
        );
    }

    /**
     * true, unlike the plain Mockito templates, so mocks are placed on class-level fields.
     */
    @Override
    public boolean isNecessaryMockFieldsAtClassLevel() {
        return true;
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.SPRING_MVC_JUNIT4;
    }
}
