/*
 * Configures JUnit 5 test generation with Mockito, following the JUnit 4 template but with
 * Jupiter-specific handlers for setup, auto-closing and assertThrows-style exception checks. The
 * test class is package-private. No method access override is declared, so the method modifier
 * comes from the TestTemplate default. Handler and stage lists are rebuilt on every call, and each
 * handler shares the constructor's class loader.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.JUnitAssertionGenerator;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.StaticParameterHandler;
import ai.ixnevio.core.generator.handlers.StaticVariableHandler;
import ai.ixnevio.core.generator.handlers.ConstructorParameterHandler;
import ai.ixnevio.core.generator.handlers.StaticMockHandler;
import ai.ixnevio.core.generator.handlers.JUnit5AssertThrowsHandler;
import ai.ixnevio.core.generator.handlers.JUnit5AutoCloseableHandler;
import ai.ixnevio.core.generator.handlers.JUnit5BeforeMocksHandler;
import ai.ixnevio.core.generator.handlers.BranchHandler;
import ai.ixnevio.core.generator.handlers.TestClassImportHandler;
import ai.ixnevio.core.generator.handlers.MethodCallHandler;
import ai.ixnevio.core.generator.handlers.FieldInputHandler;
import ai.ixnevio.core.generator.handlers.MockFieldHandler;
import ai.ixnevio.core.generator.handlers.InputValueHandler;
import ai.ixnevio.core.generator.handlers.CheckedExceptionHandler;
import ai.ixnevio.core.generator.handlers.BeanStatementDeduplicator;
import ai.ixnevio.core.generator.handlers.ThrownExceptionCollector;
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

public class JUnit5Template implements TestTemplate {

    /**
     * Handed to every handler in getRegisteredHandlers.
     */
    private final ClassLoader classLoader;

    public JUnit5Template(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * NONE leaves the generated class package-private, which Jupiter accepts.
     */
    @Override
    public AccessSpecifier getClassAccessModifier() {
        return AccessSpecifier.NONE;
    }

    /**
     * Taken from JUNIT_5 so it agrees with getUnitTestLibraryTemplate.
     */
    @Override
    public String getName() {
        return UnitTestLibraryTemplate.JUNIT_5.getTemplateName();
    }

    /**
     * MethodCallHandler and JUnit5AssertThrowsHandler take the place of the JUnit 4 result and
     * expected-exception handlers. BeanStatementDeduplicator comes last instead of before
     * StaticMockHandler. The list is fixed-size, so callers can replace entries with set but
     * cannot add or remove them.
     */
    @Override
    public List<DataHandler> getRegisteredHandlers() {
        return  Arrays.asList(
                new TestClassImportHandler(classLoader),
                new MockFieldHandler(classLoader),
                new JUnit5BeforeMocksHandler(classLoader),
                new JUnit5AutoCloseableHandler(classLoader),
                new StaticVariableHandler(classLoader),
                new InputValueHandler(classLoader),
                new StaticParameterHandler(classLoader),
                new ConstructorParameterHandler(classLoader),
                new FieldInputHandler(classLoader),
                new MethodCallHandler(classLoader),
                new JUnit5AssertThrowsHandler(classLoader),
                new JUnitAssertionGenerator(classLoader),
                new StaticMockHandler(classLoader),
                new ThrownExceptionCollector(classLoader),
                new CheckedExceptionHandler(classLoader),
                new BranchHandler(classLoader),
                new BeanStatementDeduplicator(classLoader)
        );
    }

    /**
     * Stage order is identical to every other template, and the returned list is immutable.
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
     * Plain Mockito annotation, as in the JUnit 4 template; the Spring templates return MockBean
     * instead.
     */
    @Override
    public String mockClass() {
        return "org.mockito.Mock";
    }

    @Override
    public String injectMocksClass() {
        return "org.mockito.InjectMocks";
    }

    /**
     * Mock fields are not required at class level here.
     */
    @Override
    public boolean isNecessaryMockFieldsAtClassLevel() {
        return false;
    }

    /**
     * Same constant that getName reads its name from.
     */
    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.JUNIT_5;
    }
}
