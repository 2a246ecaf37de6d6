/*
 * Configures Spring Web MVC test generation on JUnit Jupiter: a package-private test class, Spring
 * Boot's MockBean for mocks, no inject-mocks annotation, and mock fields required at class level.
 * Its handlers combine the Jupiter setup and auto-close handlers with MockMvc request building,
 * expected-exception handling and MockMvc assertions, and end with bean-statement deduplication.
 * Stages and class-loader sharing follow the same pattern as the other templates.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.MockMvcAssertionHandler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.SpringBootApplicationHandler;
import ai.ixnevio.core.generator.handlers.StaticParameterHandler;
import ai.ixnevio.core.generator.handlers.StaticVariableHandler;
import ai.ixnevio.core.generator.handlers.StaticMockHandler;
import ai.ixnevio.core.generator.handlers.ExceptionExpectedHandler;
import ai.ixnevio.core.generator.handlers.JUnit5BeforeMocksHandler;
import ai.ixnevio.core.generator.handlers.JUnit5AutoCloseableHandler;
import ai.ixnevio.core.generator.handlers.BranchHandler;
import ai.ixnevio.core.generator.handlers.TestClassImportHandler;
import ai.ixnevio.core.generator.handlers.MockMvcRequestHandler;
import ai.ixnevio.core.generator.handlers.FieldInputHandler;
import ai.ixnevio.core.generator.handlers.ConstructorMockHandler;
import ai.ixnevio.core.generator.handlers.ServletRequestRemovalHandler;
import ai.ixnevio.core.generator.handlers.InputValueHandler;
import ai.ixnevio.core.generator.handlers.GenericExceptionHandler;
import ai.ixnevio.core.generator.handlers.BeanStatementDeduplicator;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.core.generator.stage.RenderInitialStageProcessor;
import ai.ixnevio.core.generator.stage.RenderClassLevelStageProcessor;
import ai.ixnevio.core.generator.stage.ArrangeStatementsStageProcessor;
import ai.ixnevio.core.generator.stage.CollectInitStatementsStageProcessor;
import ai.ixnevio.core.generator.stage.CommentOutStatementsStageProcessor;
import ai.ixnevio.core.generator.template.bean.TestTemplate;

import com.github.javaparser.ast.AccessSpecifier;

import java.util.Arrays;
import java.util.List;

/**
 * Concrete {@link TestTemplate} implementation for a Spring web mvc unit tests using JUnit 5 (Jupiter).
 */
public class SpringWebMvcJUnit5Template implements TestTemplate {

    /**
     * Given to each handler constructed in getRegisteredHandlers.
     */
    private final ClassLoader classLoader;

    public SpringWebMvcJUnit5Template(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * A package-private class is allowed by Jupiter; there is no method access override here, so
     * the TestTemplate default applies.
     */
    @Override
    public AccessSpecifier getClassAccessModifier() {
        return AccessSpecifier.NONE;
    }

    /**
     * Sourced from SPRING_MVC_JUNIT5, keeping it aligned with getUnitTestLibraryTemplate.
     */
    @Override
    public String getName() {
        return UnitTestLibraryTemplate.SPRING_MVC_JUNIT5.getTemplateName();
    }

    /**
     * Same immutable five-stage sequence as the other templates.
     */
    @Override
    public List<TestStageProcessor> stageOrderingForTest() {
        return List.of(new RenderInitialStageProcessor(),
                new RenderClassLevelStageProcessor(),
                new ArrangeStatementsStageProcessor(),
                new CollectInitStatementsStageProcessor(),
                new CommentOutStatementsStageProcessor());
    }

    /**
     * Same MockBean annotation as the JUnit 4 Spring template.
     */
    @Override
    public String mockClass() {
        return "org.springframework.boot.test.mock.mockito.MockBean";
    }

    /**
     * null: no inject-mocks annotation is used, so callers must not build one from this value.
     */
    @Override
    public String injectMocksClass() {
        return null;
    }

    /**
     * Compared with the JUnit 4 Spring list, ExceptionExpectedHandler and MockMvcAssertionHandler
     * replace JUnit4MockMvcAssertionHandler and JUnitAssertTrueGenerator, and
     * BeanStatementDeduplicator is appended last. Arrays.asList fixes the size, so add and remove
     * throw.
     */
    @Override
    public List<DataHandler> getRegisteredHandlers() {
       return  Arrays.asList(
                new TestClassImportHandler(classLoader),
                new ConstructorMockHandler(classLoader),
                new JUnit5BeforeMocksHandler(classLoader),
                new JUnit5AutoCloseableHandler(classLoader),
                new StaticVariableHandler(classLoader),
                new InputValueHandler(classLoader),
                new StaticParameterHandler(classLoader),
                new FieldInputHandler(classLoader),
                new ServletRequestRemovalHandler(classLoader),
                new MockMvcRequestHandler(classLoader),
                new ExceptionExpectedHandler(classLoader),
                new MockMvcAssertionHandler(classLoader),
                new StaticMockHandler(classLoader),
                new GenericExceptionHandler(classLoader),
                new BranchHandler(classLoader),
                new SpringBootApplicationHandler(classLoader),
                new BeanStatementDeduplicator(classLoader)
        );
    }

    /**
     * true, matching the JUnit 4 Spring template.
     */
    @Override
    public boolean isNecessaryMockFieldsAtClassLevel() {
        return true;
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.SPRING_MVC_JUNIT5;
    }
}
