/*
 * Supplies the fixed configuration the generator uses for TestNG test output: the data handlers it
 * registers, the sequence of test stages, the Mockito annotation names and the annotation that
 * disables a test. Every method returns a constant or a freshly built list, so the template holds
 * no state between calls. Its library name and its library constant both come from
 * UnitTestLibraryTemplate.TEST_NG, so the two cannot disagree.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AfterMethodTestNgHandler;
import ai.ixnevio.core.generator.handlers.BeforeMethodTestNgDataHandler;
import ai.ixnevio.core.generator.handlers.BranchCommentsHandler;
import ai.ixnevio.core.generator.handlers.ClassModelDataHandler;
import ai.ixnevio.core.generator.handlers.CreateObjectActStageTestNgHandler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPosTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPreTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.ExceptionThrownTestNgHandler;
import ai.ixnevio.core.generator.handlers.FieldsToMockDataHandler;
import ai.ixnevio.core.generator.handlers.LocalVariableDependencyDataHandler;
import ai.ixnevio.core.generator.handlers.MethodCalledCaughtExceptionHandler;
import ai.ixnevio.core.generator.handlers.MockFieldsAtClassLevelHandler;
import ai.ixnevio.core.generator.handlers.PathExceptionsThrownJunitHandler;
import ai.ixnevio.core.generator.handlers.SpecificAssertStatementTestNgHandler;
import ai.ixnevio.core.generator.handlers.StaticVariablesDataHandler;
import ai.ixnevio.core.generator.handlers.TargetObjectCreationJunitDataHandler;
import ai.ixnevio.core.generator.handlers.TestNgMockResetHandler;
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

/**
 * Lombok generates equals and hashCode over no fields, so any two instances of this class compare
 * equal.
 */
@EqualsAndHashCode
public class TestNgJavaTestTemplate implements TestTemplate {

    @Override
    public AccessSpecifier getClassAccessModifier() {
        // The access modifier reported for the generated test class is fixed at public.
        return AccessSpecifier.PUBLIC;
    }

    @Override
    public String getName() {
        // Takes the name from the same enum constant returned by getUnitTestLibraryTemplate.
        return UnitTestLibraryTemplate.TEST_NG.getTemplateName();
    }

    @Override
    public List<DataHandler> getRegisteredHandlers() {
        // New handler instances are built on each call, so no handler state carries over from one
        // call to the next, and callers receive them in exactly this order. Arrays.asList gives a
        // fixed-size list: elements can be replaced, but adding or removing throws
        // UnsupportedOperationException.
        return Arrays.asList(
                new ClassModelDataHandler(),
                new FieldsToMockDataHandler(),
                new BeforeMethodTestNgDataHandler(),
                new AfterMethodTestNgHandler(),
                new StaticVariablesDataHandler(),
                new LocalVariableDependencyDataHandler(),
                new DependencyPreTargetCreationArrangeStageDataHandler(),
                new TargetObjectCreationJunitDataHandler(),
                new DependencyPosTargetCreationArrangeStageDataHandler(),
                new CreateObjectActStageTestNgHandler(),
                new ExceptionThrownTestNgHandler(),
                new SpecificAssertStatementTestNgHandler(),
                new TryStatementForStaticVariablesHandler(),
                new PathExceptionsThrownJunitHandler(),
                new MethodCalledCaughtExceptionHandler(),
                new BranchCommentsHandler(),
                new MockFieldsAtClassLevelHandler(),
                new TestNgMockResetHandler()
        );
    }

    @Override
    public List<TestStageProcessor> stageOrderingForTest() {
        // The list fixes the stage sequence as arrange, setup, act, assert, completion and
        // documentation; List.of makes it unmodifiable, so callers cannot reorder it in place.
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
        // Both mock annotation names are Mockito classes, given as fully qualified strings, even
        // though the test library is TestNG.
        return "org.mockito.Mock";
    }

    @Override
    public String injectMocksClass() {
        return "org.mockito.InjectMocks";
    }

    @Override
    public boolean isNecessaryMockAnnotationForFieldsAtClassLevel() {
        // Returns false, so this template does not require mock annotations on fields at class
        // level.
        return false;
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.TEST_NG;
    }

    @Override
    public String disabledAnnotation() {
        // Fully qualified name of the TestNG annotation used to mark a generated test as disabled.
        return "org.testng.annotations.Ignore";
    }
}
