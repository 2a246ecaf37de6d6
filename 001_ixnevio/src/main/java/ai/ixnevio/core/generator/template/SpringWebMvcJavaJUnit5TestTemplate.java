/*
 * Supplies the settings for generating Spring web MVC tests on JUnit 5: a package-private test
 * class, the JUnit 5 template name and library value, six test stages, 17 data handlers, Spring
 * Boot's MockBean as the mock annotation, and JUnit 5's Disabled annotation. No InjectMocks
 * counterpart is named, and class-level fields are flagged as needing the mock annotation. No
 * state is held, so any two instances compare equal under the Lombok-generated equals.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AfterEachDataJunit5Handler;
import ai.ixnevio.core.generator.handlers.AssertExceptionThrownSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.BeforeEachDataJunit5Handler;
import ai.ixnevio.core.generator.handlers.BranchCommentsHandler;
import ai.ixnevio.core.generator.handlers.ClassModelDataHandler;
import ai.ixnevio.core.generator.handlers.CreateObjectActStageWebMvcHandler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPosTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPreTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.FieldsToMockSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.HttpServletRequestWebMvcHandler;
import ai.ixnevio.core.generator.handlers.LocalVariableDependencyDataHandler;
import ai.ixnevio.core.generator.handlers.MockFieldsAtClassLevelHandler;
import ai.ixnevio.core.generator.handlers.PathExceptionsThrownSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.SpecificAssertStatementWebMvcHandler;
import ai.ixnevio.core.generator.handlers.SpringWebMvcAfterAllMethodHandler;
import ai.ixnevio.core.generator.handlers.StaticVariablesDataHandler;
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
public class SpringWebMvcJavaJUnit5TestTemplate implements TestTemplate{

    @Override
    public AccessSpecifier getClassAccessModifier() {
        // NONE leaves the class package-private, which JUnit 5 accepts. Method access comes from
        // TestTemplate because it is not overridden here.
        return AccessSpecifier.NONE;
    }

    @Override
    public String getName() {
        // This is the same name and library value as the Mockito JUnit 5 template; only the
        // handlers and annotation names differ.
        return UnitTestLibraryTemplate.JUNIT_5.getTemplateName();
    }

    @Override
    public List<TestStageProcessor> stageOrderingForTest() {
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
        return "org.springframework.boot.test.mock.mockito.MockBean";
    }

    @Override
    public String injectMocksClass() {
        // Returns null rather than an annotation name, matching the JUnit 4 web MVC template.
        return null;
    }

    @Override
    public List<DataHandler> getRegisteredHandlers() {
        // Every call builds fresh handlers in a fixed-size list. The list matches the JUnit 4 web
        // MVC one except for three changes: the JUnit 5 before-each and after-each handlers are
        // used, AssertExceptionThrownSpringWebMvcHandler and SpecificAssertStatementWebMvcHandler
        // replace their JUnit 4 variants, and MockFieldsAtClassLevelHandler is appended after
        // SpringWebMvcAfterAllMethodHandler.
        return Arrays.asList(
            new ClassModelDataHandler(),
            new FieldsToMockSpringWebMvcHandler(),
            new BeforeEachDataJunit5Handler(),
            new AfterEachDataJunit5Handler(),
            new StaticVariablesDataHandler(),
            new LocalVariableDependencyDataHandler(),
            new DependencyPreTargetCreationArrangeStageDataHandler(),
            new DependencyPosTargetCreationArrangeStageDataHandler(),
            new HttpServletRequestWebMvcHandler(),
            new CreateObjectActStageWebMvcHandler(),
            new AssertExceptionThrownSpringWebMvcHandler(),
            new SpecificAssertStatementWebMvcHandler(),
            new TryStatementForStaticVariablesHandler(),
            new PathExceptionsThrownSpringWebMvcHandler(),
            new BranchCommentsHandler(),
            new SpringWebMvcAfterAllMethodHandler(),
            new MockFieldsAtClassLevelHandler()
        );
    }

    @Override
    public boolean isNecessaryMockAnnotationForFieldsAtClassLevel() {
        // This is true, as in the JUnit 4 web MVC template, and unlike both Mockito templates.
        return true;
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.JUNIT_5;
    }

    @Override
    public String disabledAnnotation() {
        // This is the fully qualified name of JUnit 5's Disabled, which the JUnit 5 Mockito
        // template also uses.
        return "org.junit.jupiter.api.Disabled";
    }
}
