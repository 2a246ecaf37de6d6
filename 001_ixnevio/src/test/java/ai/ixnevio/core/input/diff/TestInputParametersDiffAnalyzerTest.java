/*
 * Builds test input parameters for the Cart sample from the shared codeless YAML, with at most one
 * text substitution, and hands a current and a previous set to TestInputParametersDiffAnalyzer.
 * The DiffResult then sorts methods into same, changed, created and deleted. In both tests the
 * previous run is the unedited YAML, and parameters() is the one place where the YAML is edited
 * and translated.
 */
package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.facade.CoreCommonFacadeImpl;
import ai.ixnevio.core.input.CartCodelessYaml;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Comparing the parameters of a class with the ones of a previous run: methods are paired by
 * signature, else by their inputs, and a path whose inputs match but whose values differ is
 * updated.
 */
class TestInputParametersDiffAnalyzerTest {

    /**
     * JUnit gives each test a fresh directory, so translations in different tests never share
     * files.
     */
    @TempDir
    Path dir;

    private final CoreCommonFacadeImpl facade = new CoreCommonFacadeImpl();

    /**
     * With both arguments empty, String.replace returns the text unchanged, which gives the
     * baseline. Each call translates anew, so the current and previous sets are separate objects
     * built from the same text.
     */
    private TestInputParameters parameters(String from, String to) throws IOException {
        return CartCodelessYaml.translate(facade, dir, CartCodelessYaml.CART_YAML.replace(from, to));
    }

    /**
     * The stream keeps the method order, so containsExactly also checks the order of the names.
     */
    private static List<String> names(List<MethodInfo> methods) {
        return methods.stream().map(MethodInfo::getName).toList();
    }

    @Test
    void sameParametersGiveTheSameMethodAndPath() throws IOException {
        TestInputParameters previous = parameters("", "");

        // The current parameters come first and the previous run second, in both tests.
        DiffResult diff = new TestInputParametersDiffAnalyzer().analyze(parameters("", ""), previous);

        assertThat(names(diff.getSameMethods())).containsExactly("total");
        assertThat(diff.getSamePaths()).hasSize(1);
        assertThat(diff.getCreatedMethods()).isEmpty();
        assertThat(diff.getDeletedMethods()).isEmpty();
        assertThat(diff.getChangedMethods()).isEmpty();
    }

    /**
     * In the first row, the text total(List<Integer> becomes subtotal(List<Integer>, so the
     * signatures differ while the inputs match, and subtotal is reported as same. In the second
     * row, the value 7 under total1 becomes 8, so total is still paired but is listed as changed.
     * An empty cell reaches the method as null.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            renamed method, same inputs | total(List<Integer> | subtotal(List<Integer> | subtotal |
            other result value           | '- total1: 7'       | '- total1: 8'          |          | total
            """)
    void pairsMethodsByInputsAndMarksChangedValues(String change, String from, String to, String same, String changed)
            throws IOException {
        DiffResult diff = new TestInputParametersDiffAnalyzer().analyze(parameters(from, to), parameters("", ""));

        // A null cell means the method expects an empty list for that category.
        assertThat(names(diff.getSameMethods())).isEqualTo(same == null ? List.of() : List.of(same));
        assertThat(names(diff.getChangedMethods())).isEqualTo(changed == null ? List.of() : List.of(changed));
        assertThat(diff.getCreatedMethods()).isEmpty();
        assertThat(diff.getDeletedMethods()).isEmpty();
    }
}
