/*
 * Checks the names parseExpression builds from a branch condition's text and its evaluated
 * outcome, and how removeSpecialCharacters replaces characters.
 */
package ai.ixnevio.core.common.util;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Names the path generator builds from a branch condition's text.
 */
class PathNameGenerationUtilTest {

    /**
     * For example, "x > 5" gives XGreaterThan5 when true and XNotGreaterThan5 when false, while a
     * catch of A|B gives CatchAOrCatchB even when evaluated false.
     */
    @ParameterizedTest(name = "\"{0}\" evaluated {1} -> {2}")
    @CsvSource(delimiter = ';', value = {
            "x > 5                         ; true ; XGreaterThan5",
            "x > 5                         ; false; XNotGreaterThan5",
            "name == null                  ; true ; NameIsNull",
            "name == null                  ; false; NameIsNotNull",
            "active                        ; true ; ActiveIsTrue",
            "!active                       ; false; ActiveIsFalse",
            "int[] values                  ; true ; IntArrayValuesIsTrue",
            "catch-exception (IOException) ; true ; CatchIOException",
            "catch-exception (A|B)         ; false; CatchAOrCatchB"
    })
    void branchConditionsGetReadableNames(String expression, boolean evaluatedAs, String expected) {
        assertThat(PathNameGenerationUtil.parseExpression(expression, evaluatedAs)).isEqualTo(expected);
    }

    /**
     * "a.b-c" becomes "a_b_c", and "Ok1", which holds only letters and digits, comes back
     * unchanged.
     */
    @ParameterizedTest
    @CsvSource({"a.b-c, a_b_c", "Ok1, Ok1"})
    void nonAlphanumericCharactersBecomeUnderscores(String input, String expected) {
        assertThat(PathNameGenerationUtil.removeSpecialCharacters(input)).isEqualTo(expected);
    }
}
