/*
 * Checks import bookkeeping in TestOutputData. ClassModelDataHandler.process adds the tested class
 * as the first import; after that, a different class with the same simple name stays fully
 * qualified and is not imported. ImportUtil skips the primitive int but imports BigDecimal and
 * List, and a static import keeps both class and member name. The helper reads the imported class
 * names back from the output's import set.
 */
package ai.ixnevio.core.generator.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.fixture.PriceService;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The import rules the rendered test rests on, and the first handler of every template, which
 * imports the class under test before anything else can take its simple name.
 */
class ClassModelDataHandlerTest {

    private static final String TESTED = PriceService.class.getName();

    /**
     * Built per test instance, so imports recorded by one test never reach the next.
     */
    private final TestOutputData outputData = new TestOutputData(TESTED, PriceService.class.getPackageName(), null);

    @AfterEach
    void removeContext() {
        ExecutionContextHolder.remove();
    }

    @Test
    void testedClassIsImportedAndKeepsItsSimpleNameOverALaterClassOfTheSameName() {
        // Only this test sets the context, since only the handler needs it; the removal after each
        // test still runs for all of them.
        ExecutionContextHolder.setForLocalTests();
        TestGenerationData generationData = new TestGenerationData(UnitTestLibraryTemplate.JUNIT_5,
                new TestInputParameters(new TargetClass(TESTED), List.of()), null, TESTED);

        new ClassModelDataHandler().process(generationData, outputData);

        assertThat(imports()).containsExactly(TESTED);
        // The first import wins the simple name: PriceService is written short, while
        // com.legacy.PriceService must stay qualified.
        assertThat(GeneratorClassUtil.extractClassNameForImport(TESTED, outputData)).isEqualTo("PriceService");
        assertThat(GeneratorClassUtil.extractClassNameForImport("com.legacy.PriceService", outputData))
                .isEqualTo("com.legacy.PriceService");
        // Asking for the clashing class name added no import; the tested class is still the only
        // one.
        assertThat(imports()).containsExactly(TESTED);
    }

    @ParameterizedTest
    @CsvSource({
            "int,                  false",
            "java.math.BigDecimal, true",
            "java.util.List,       true"})
    void basicTypesNeedNoImportButJavaMathTypesDo(String type, boolean imported) {
        // int needs no import, while java.math.BigDecimal and java.util.List each do.
        ImportUtil.addImportStatement(type, outputData);

        assertThat(imports().contains(type)).isEqualTo(imported);
    }

    @Test
    void staticImportKeepsItsMemberName() {
        ImportUtil.addStaticImportStatement("org.mockito.Mockito", "when", outputData);

        // Exactly one statement is expected, carrying the static flag, the class and the member
        // name.
        assertThat(outputData.getTestImportStatementSet())
                .map(s -> (ImportStateData) s.getStateData())
                .singleElement()
                .satisfies(data -> {
                    assertThat(data.isStatic()).isTrue();
                    assertThat(data.getClassType()).isEqualTo("org.mockito.Mockito");
                    assertThat(data.getStaticFunctionName()).isEqualTo("when");
                });
    }

    private List<String> imports() {
        // Each statement's class type, static imports included, in the set's iteration order.
        return outputData.getTestImportStatementSet().stream()
                .map(s -> ((ImportStateData) s.getStateData()).getClassType())
                .toList();
    }
}
