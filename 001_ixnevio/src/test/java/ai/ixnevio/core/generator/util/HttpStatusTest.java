/*
 * Checks that HttpStatus.getStatusCode turns the argument text of a stubbed setStatus call into a
 * status constant name: a plain or eq()-wrapped known code gives its constant, while a matcher, an
 * unknown or five-digit code, or null gives OK.
 */
package ai.ixnevio.core.generator.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The status constant a Web MVC assertion gets from the stubbed setStatus arguments.
 */
class HttpStatusTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "NIL", value = {
            "404        | NOT_FOUND",
            "eq(201)    | CREATED",
            "418        | I_AM_A_TEAPOT",
            "anyInt()   | OK",
            "999        | OK",
            "4040       | OK",
            "NIL        | OK"})
    void statusCodeOfTheStubbedArguments(String parameters, String expected) {
        assertThat(HttpStatus.getStatusCode(parameters)).isEqualTo(expected);
    }
}
