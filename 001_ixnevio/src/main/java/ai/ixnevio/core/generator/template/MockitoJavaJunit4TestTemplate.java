/*
 * Supplies the settings for generating Mockito-based JUnit 4 tests: public access for both the
 * test class and its methods, the JUnit 4 template name and library value, 18 data handlers, six
 * test stages, and the fully qualified names of Mockito's Mock and InjectMocks annotations and
 * JUnit 4's Ignore annotation. Nothing is stored; each method returns a constant or newly built
 * objects. With no fields, the Lombok-generated equals holds for any two instances.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AfterEachDataJunit4Handler;
import ai.ixnevio.core.generator.handlers.AssertExceptionThrownJunit4Handler;
import ai.ixnevio.core.generator.handlers.BeforeEachDataJunit4Handler;
import ai.ixnevio.core.generator.handlers.BranchCommentsHandler;
import ai.ixnevio.core.generator.handlers.ClassModelDataHandler;
import ai.ixnevio.core.generator.handlers.CreateObjectsForPathInputsJunit4Handler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPosTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPreTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.ExceptionThrownJunit4DataHandler;
import ai.ixnevio.core.generator.handlers.FieldsToMockDataHandler;
import ai.ixnevio.core.generator.handlers.LocalVariableDependencyDataHandler;
import ai.ixnevio.core.generator.handlers.MethodCalledCaughtExceptionHandler;
import ai.ixnevio.core.generator.handlers.MockFieldsAtClassLevelHandler;
import ai.ixnevio.core.generator.handlers.PathExceptionsThrownJunitHandler;
import ai.ixnevio.core.generator.handlers.SpecificAssertStatementJUnit4Handler;
import ai.ixnevio.core.generator.handlers.StaticVariablesDataHandler;
import ai.ixnevio.core.generator.handlers.TargetObjectCreationJunitDataHandler;
import ai.ixnevio.core.generator.handlers.TryStatementForStaticVariablesHandler;
import ai.ixnevio.core.generator.stage.MethodActStage;
import ai.ixnevio.core.generator.stage.MethodAssertStage;
import ai.ixnevio.core.generator.stage.MethodSetupStage;
import ai.ixnevio.core.generator.stage.TestArrangeStage;
import ai.ixnevio.core.generator.stage.TestCompletionStage;
import ai.ixnevio.core.generator.stage.TestDocumentationStage;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.Modifier;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class MockitoJavaJunit4TestTemplate implements TestTemplate {

    @Override
    public Modifier.Keyword getMethodAccessModifier() {
        // JUnit 4 runs only public test methods, so generated methods get the public keyword. The
        // JUnit 5 templates instead leave this method to TestTemplate.
        return Modifier.Keyword.PUBLIC;
    }

    @Override
    public AccessSpecifier getClassAccessModifier() {
        // JUnit 4 also needs a public test class, so the class specifier is PUBLIC rather than
        // NONE.
        return AccessSpecifier.PUBLIC;
    }

    @Override
    public String getName() {
        return UnitTestLibraryTemplate.JUNIT_4.getTemplateName();
    }

    @Override
    public List<DataHandler> getRegisteredHandlers() {
        // Each call creates new handler objects and returns them in a fixed-size list in this
        // order. Compared with the JUnit 5 Mockito list, this one adds
        // ExceptionThrownJunit4DataHandler and CreateObjectsForPathInputsJunit4Handler and drops
        // CreateObjectActStageJunit5Handler. It also places MockFieldsAtClassLevelHandler before
        // TryStatementForStaticVariablesHandler and ends with BranchCommentsHandler.
        return Arrays.asList(
                new ClassModelDataHandler(),
                new FieldsToMockDataHandler(),
                new BeforeEachDataJunit4Handler(),
                new AfterEachDataJunit4Handler(),
                new ExceptionThrownJunit4DataHandler(),
                new StaticVariablesDataHandler(),
                new LocalVariableDependencyDataHandler(),
                new DependencyPreTargetCreationArrangeStageDataHandler(),
                new TargetObjectCreationJunitDataHandler(),
                new DependencyPosTargetCreationArrangeStageDataHandler(),
                new AssertExceptionThrownJunit4Handler(),
                new PathExceptionsThrownJunitHandler(),
                new MethodCalledCaughtExceptionHandler(),
                new CreateObjectsForPathInputsJunit4Handler(),
                new SpecificAssertStatementJUnit4Handler(),
                new MockFieldsAtClassLevelHandler(),
                new TryStatementForStaticVariablesHandler(),
                new BranchCommentsHandler()
        );
    }

    @Override
    public List<TestStageProcessor> stageOrderingForTest() {
        // These are the same six stages, in the same order, as every other template here; the
        // returned list is unmodifiable.
        return List.of(
                new TestArrangeStage(),
                new MethodSetupStage(),
                new MethodActStage(),
                new MethodAssertStage(),
                new TestCompletionStage(),
                new TestDocumentationStage()
        );
    }

    @Override
    public boolean isNecessaryMockAnnotationForFieldsAtClassLevel() {
        return false;
    }

    @Override
    public String mockClass() {
        return "org.mockito.Mock";
    }

    @Override
    public String injectMocksClass() {
        // InjectMocks is named here, whereas both Spring web MVC templates return null for this
        // value.
        return "org.mockito.InjectMocks";
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.JUNIT_4;
    }

    @Override
    public String disabledAnnotation() {
        // This is JUnit 4's counterpart to JUnit 5's Disabled, returned as a fully qualified name
        // string.
        return "org.junit.Ignore";
    }
}
