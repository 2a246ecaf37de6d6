/*
 * Configures JUnit 4 test generation with Mockito: public class and method access, Mockito's @Mock
 * and @InjectMocks annotations, an ordered handler list, and the stage processors that a generator
 * runs. Every handler is built with the single class loader given to the constructor. Each call to
 * the list methods creates new instances, so no handler state carries over between calls. The name
 * and the library identity both come from the JUNIT_4 enum constant.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AssertionGenerator;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.StaticParameterHandler;
import ai.ixnevio.core.generator.handlers.StaticVariableHandler;
import ai.ixnevio.core.generator.handlers.ConstructorParameterHandler;
import ai.ixnevio.core.generator.handlers.StaticMockHandler;
import ai.ixnevio.core.generator.handlers.BeforeMocksHandler;
import ai.ixnevio.core.generator.handlers.BranchHandler;
import ai.ixnevio.core.generator.handlers.TestClassImportHandler;
import ai.ixnevio.core.generator.handlers.ExpectedExceptionHandler;
import ai.ixnevio.core.generator.handlers.FieldInputHandler;
import ai.ixnevio.core.generator.handlers.ExpectedExceptionRuleHandler;
import ai.ixnevio.core.generator.handlers.MockFieldHandler;
import ai.ixnevio.core.generator.handlers.InputValueHandler;
import ai.ixnevio.core.generator.handlers.CheckedExceptionHandler;
import ai.ixnevio.core.generator.handlers.BeanStatementDeduplicator;
import ai.ixnevio.core.generator.handlers.ThrownExceptionCollector;
import ai.ixnevio.core.generator.handlers.AutoCloseableMocksHandler;
import ai.ixnevio.core.generator.handlers.ResultStatementHandler;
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

public class JUnit4Template implements TestTemplate {
    /**
     * Shared by every handler constructed in getRegisteredHandlers.
     */
    private final ClassLoader classLoader;

    public JUnit4Template(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * JUnit 4 runs only public test methods, hence PUBLIC.
     */
    @Override
    public Modifier.Keyword getMethodAccessModifier() {
        return Modifier.Keyword.PUBLIC;
    }

    /**
     * JUnit 4 also needs the test class itself to be public.
     */
    @Override
    public AccessSpecifier getClassAccessModifier() {
        return AccessSpecifier.PUBLIC;
    }

    /**
     * Read from the enum so the name cannot drift from getUnitTestLibraryTemplate.
     */
    @Override
    public String getName() {
        return UnitTestLibraryTemplate.JUNIT_4.getTemplateName();
    }

    /**
     * Unlike the JUnit 5 list, this uses the expected-exception rule and handler pair,
     * ResultStatementHandler and AssertionGenerator in place of MethodCallHandler and the
     * assertThrows handler. Arrays.asList gives a fixed-size list: set works, but add or remove
     * throws UnsupportedOperationException.
     */
    @Override
    public List<DataHandler> getRegisteredHandlers() {
        return Arrays.asList(
                new TestClassImportHandler(classLoader),
                new MockFieldHandler(classLoader),
                new BeforeMocksHandler(classLoader),
                new AutoCloseableMocksHandler(classLoader),
                new ExpectedExceptionRuleHandler(classLoader),
                new StaticVariableHandler(classLoader),
                new InputValueHandler(classLoader),
                new StaticParameterHandler(classLoader),
                new ConstructorParameterHandler(classLoader),
                new FieldInputHandler(classLoader),
                new ResultStatementHandler(classLoader),
                new ThrownExceptionCollector(classLoader),
                new CheckedExceptionHandler(classLoader),
                new ExpectedExceptionHandler(classLoader),
                new AssertionGenerator(classLoader),
                new BeanStatementDeduplicator(classLoader),
                new StaticMockHandler(classLoader),
                new BranchHandler(classLoader)
        );
    }

    /**
     * Same five stages, in the same order, as the other templates; List.of makes the result
     * immutable.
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
     * false: mock fields are not forced to class level, unlike in the Spring MVC templates.
     */
    @Override
    public boolean isNecessaryMockFieldsAtClassLevel() {
        return false;
    }

    @Override
    public String mockClass() {
        return "org.mockito.Mock";
    }

    @Override
    public String injectMocksClass() {
        return "org.mockito.InjectMocks";
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.JUNIT_4;
    }

}
