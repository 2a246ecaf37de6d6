/*
 * Supplies the settings for generating Mockito-based JUnit 5 tests: a package-private test class,
 * the JUnit 5 template name and library value, 17 data handlers, six test stages, and the fully
 * qualified names of Mockito's Mock and InjectMocks annotations and JUnit 5's Disabled annotation.
 * The class holds no state, and every method returns either a constant or newly built objects.
 * Because there are no fields, the Lombok-generated equals treats any two instances of this class
 * as equal.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AfterEachDataJunit5Handler;
import ai.ixnevio.core.generator.handlers.AssertExceptionThrownJunit5Handler;
import ai.ixnevio.core.generator.handlers.BeforeEachDataJunit5Handler;
import ai.ixnevio.core.generator.handlers.BranchCommentsHandler;
import ai.ixnevio.core.generator.handlers.ClassModelDataHandler;
import ai.ixnevio.core.generator.handlers.CreateObjectActStageJunit5Handler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPosTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPreTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.FieldsToMockDataHandler;
import ai.ixnevio.core.generator.handlers.LocalVariableDependencyDataHandler;
import ai.ixnevio.core.generator.handlers.MethodCalledCaughtExceptionHandler;
import ai.ixnevio.core.generator.handlers.MockFieldsAtClassLevelHandler;
import ai.ixnevio.core.generator.handlers.PathExceptionsThrownJunitHandler;
import ai.ixnevio.core.generator.handlers.SpecificAssertStatementJUnit5Handler;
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

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class MockitoJavaJUnit5TestTemplate implements TestTemplate{

    @Override
    public AccessSpecifier getClassAccessModifier() {
        // AccessSpecifier.NONE prints no modifier, which leaves the generated class
        // package-private, and JUnit 5 accepts that. Method access is not overridden here, so it
        // comes from TestTemplate.
        return AccessSpecifier.NONE;
    }

    @Override
    public String getName() {
        return UnitTestLibraryTemplate.JUNIT_5.getTemplateName();
    }

    @Override
    public List<DataHandler> getRegisteredHandlers() {
          // Every call builds new handler objects, so two calls never return the same instances.
          // Arrays.asList gives a fixed-size list: adding or removing entries throws
          // UnsupportedOperationException, but set still works. Unlike the JUnit 4 Mockito list,
          // this one has no ExceptionThrownJunit4DataHandler or
          // CreateObjectsForPathInputsJunit4Handler, and it uses
          // CreateObjectActStageJunit5Handler.
          return Arrays.asList(
                new ClassModelDataHandler(),
                new FieldsToMockDataHandler(),
                new BeforeEachDataJunit5Handler(),
                new AfterEachDataJunit5Handler(),
                new StaticVariablesDataHandler(),
                new LocalVariableDependencyDataHandler(),
                new DependencyPreTargetCreationArrangeStageDataHandler(),
                new TargetObjectCreationJunitDataHandler(),
                new DependencyPosTargetCreationArrangeStageDataHandler(),
                new CreateObjectActStageJunit5Handler(),
                new AssertExceptionThrownJunit5Handler(),
                new SpecificAssertStatementJUnit5Handler(),
                new TryStatementForStaticVariablesHandler(),
                new PathExceptionsThrownJunitHandler(),
                new MethodCalledCaughtExceptionHandler(),
                new BranchCommentsHandler(),
                new MockFieldsAtClassLevelHandler()
        );
    }

    @Override
    public List<TestStageProcessor> stageOrderingForTest() {
        // The six stages run in arrange, setup, act, assert, completion, documentation order.
        // List.of returns an unmodifiable list, so callers cannot reorder or extend it in place.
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
    public String mockClass() {
        // Annotation names are returned as fully qualified strings, so this class references no
        // Mockito types directly.
        return "org.mockito.Mock";
    }

    @Override
    public String injectMocksClass() {
        return "org.mockito.InjectMocks";
    }

    @Override
    public boolean isNecessaryMockAnnotationForFieldsAtClassLevel() {
        // This is false in both Mockito templates and true in both Spring web MVC templates.
        return false;
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.JUNIT_5;
    }

    @Override
    public String disabledAnnotation() {
        // JUnit 5 uses Disabled where the JUnit 4 templates name org.junit.Ignore.
        return "org.junit.jupiter.api.Disabled";
    }
}
