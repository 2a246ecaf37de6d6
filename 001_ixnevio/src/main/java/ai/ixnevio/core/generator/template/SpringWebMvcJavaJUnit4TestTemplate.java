/*
 * Supplies the settings for generating Spring web MVC tests on JUnit 4: public class and method
 * access, the JUnit 4 template name and library value, six test stages, 16 data handlers including
 * MVC request handlers, and Spring Boot's MockBean as the mock annotation. It names no InjectMocks
 * counterpart and flags class-level fields as needing the mock annotation. It keeps no state, so
 * the fieldless Lombok equals makes any two instances equal.
 */
package ai.ixnevio.core.generator.template;

import ai.ixnevio.core.generator.handlers.AfterEachDataJunit4Handler;
import ai.ixnevio.core.generator.handlers.AssertExceptionThrownJunit4SpringMvcHandler;
import ai.ixnevio.core.generator.handlers.BeforeEachDataJunit4Handler;
import ai.ixnevio.core.generator.handlers.BranchCommentsHandler;
import ai.ixnevio.core.generator.handlers.ClassModelDataHandler;
import ai.ixnevio.core.generator.handlers.CreateObjectActStageWebMvcHandler;
import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPosTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.DependencyPreTargetCreationArrangeStageDataHandler;
import ai.ixnevio.core.generator.handlers.FieldsToMockSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.HttpServletRequestWebMvcHandler;
import ai.ixnevio.core.generator.handlers.LocalVariableDependencyDataHandler;
import ai.ixnevio.core.generator.handlers.PathExceptionsThrownSpringWebMvcHandler;
import ai.ixnevio.core.generator.handlers.SpecificAssertStatementJunit4WebMvcHandler;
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
import com.github.javaparser.ast.Modifier;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class SpringWebMvcJavaJUnit4TestTemplate implements TestTemplate{

    @Override
    public AccessSpecifier getClassAccessModifier() {
        // PUBLIC here, and the public method keyword below, follow JUnit 4's rule that test
        // classes and methods be public.
        return AccessSpecifier.PUBLIC;
    }

    @Override
    public Modifier.Keyword getMethodAccessModifier() {
        return Modifier.Keyword.PUBLIC;
    }

    @Override
    public String getName() {
        // This name and getUnitTestLibraryTemplate both match the Mockito JUnit 4 template, so
        // neither value tells the two apart. Only the handler list and the annotation names
        // differ.
        return UnitTestLibraryTemplate.JUNIT_4.getTemplateName();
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
        // Spring Boot's MockBean takes the place of Mockito's Mock, again returned as a name
        // string so this class references no Spring type.
        return "org.springframework.boot.test.mock.mockito.MockBean";
    }

    @Override
    public String injectMocksClass() {
        // Returns null instead of an annotation name, so a caller that reads this value gets null
        // rather than InjectMocks.
        return null;
    }

    @Override
    public List<DataHandler> getRegisteredHandlers() {
        // Each call builds fresh handlers in a fixed-size list. The pre- and post-target-creation
        // dependency handlers are listed back to back, with no
        // TargetObjectCreationJunitDataHandler between them, and are followed by
        // HttpServletRequestWebMvcHandler and CreateObjectActStageWebMvcHandler.
        // MockFieldsAtClassLevelHandler and MethodCalledCaughtExceptionHandler are absent, and
        // SpringWebMvcAfterAllMethodHandler comes last.
        return Arrays.asList(
                new ClassModelDataHandler(),
                new FieldsToMockSpringWebMvcHandler(),
                new BeforeEachDataJunit4Handler(),
                new AfterEachDataJunit4Handler(),
                new StaticVariablesDataHandler(),
                new LocalVariableDependencyDataHandler(),
                new DependencyPreTargetCreationArrangeStageDataHandler(),
                new DependencyPosTargetCreationArrangeStageDataHandler(),
                new HttpServletRequestWebMvcHandler(),
                new CreateObjectActStageWebMvcHandler(),
                new AssertExceptionThrownJunit4SpringMvcHandler(),
                new SpecificAssertStatementJunit4WebMvcHandler(),
                new TryStatementForStaticVariablesHandler(),
                new PathExceptionsThrownSpringWebMvcHandler(),
                new BranchCommentsHandler(),
                new SpringWebMvcAfterAllMethodHandler()
        );
    }

    @Override
    public boolean isNecessaryMockAnnotationForFieldsAtClassLevel() {
        // This is true for both web MVC templates and false for both Mockito templates.
        return true;
    }

    @Override
    public UnitTestLibraryTemplate getUnitTestLibraryTemplate() {
        return UnitTestLibraryTemplate.JUNIT_4;
    }

    @Override
    public String disabledAnnotation() {
        return "org.junit.Ignore";
    }
}
