/*
 * Starts an LlmBackendStub before each test, closes it after, and calls LLMApiService directly.
 * handleApiCallToLLM returns the values for an input prompt, and checkLLMCallsLimitReachedForUser
 * returns the quota. Each failure or quota state is put on the stub through a Consumer before the
 * service is called.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.llm.DataTypeToVariableNamePair;
import ai.ixnevio.core.llm.TypePair;
import ai.ixnevio.stubs.LlmBackendStub;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs against the LLM backend stand-in on the port the dev settings name (LLM_SOLVE_URL,
 * LLM_ALLOWED_URL).
 */
class LLMApiServiceTest {

    private LlmBackendStub backend;

    @BeforeEach
    void startBackend() throws Exception {
        backend = LlmBackendStub.start(LlmBackendStub.DEFAULT_PORT);
    }

    @AfterEach
    void stopBackend() {
        // The field stays null when start throws, so teardown would otherwise fail on top of that
        // error.
        if (backend != null) {
            backend.close();
        }
    }

    /**
     * Creates one int pair per given name, while the method text stays the same.
     */
    private static PromptMetaData promptFor(String... intParameters) {
        List<DataTypeToVariableNamePair> parameters = Stream.of(intParameters)
                .map(name -> new DataTypeToVariableNamePair(new TypePair("int", null), name))
                .toList();
        return new PromptMetaData("class A { int f(int a, int b) { return a + b; } }", parameters, List.of(),
                PromptType.INPUT_VALUES_PROMPT, Map.of(), false, Map.of());
    }

    @Test
    void valuesAnsweredByTheBackendComeBackByVariableName() {
        backend.answer("a", 42);

        // Only a is answered, with 42, so b comes back with the stub's default of "1". Each value
        // arrives as a string under the key "value".
        Map<String, Object> values = new LLMApiService().handleApiCallToLLM(promptFor("a", "b"));

        assertThat(values).containsOnly(Map.entry("a", Map.of("value", "42")), Map.entry("b", Map.of("value", "1")));
        // A single solve request is sent, and it lists both input variables.
        assertThat(backend.solveRequests()).singleElement()
                .satisfies(request -> assertThat(request.getAsJsonArray("methodInputVariables")).hasSize(2));
    }

    static Stream<Arguments> failingBackends() {
        return Stream.of(
                Arguments.of("backend down", (Consumer<LlmBackendStub>) LlmBackendStub::close),
                Arguments.of("error status", (Consumer<LlmBackendStub>) stub -> stub.failWith(500)),
                Arguments.of("answer that does not parse", (Consumer<LlmBackendStub>) stub -> stub.answerGarbage(true)));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("failingBackends")
    void aFailingBackendGivesNoValues(String name, Consumer<LlmBackendStub> failure) {
        failure.accept(backend);

        // Each failure, whether stopped, an error status or an unparsable answer, yields an empty
        // map rather than an exception.
        assertThat(new LLMApiService().handleApiCallToLLM(promptFor("a"))).isEmpty();
    }

    /**
     * The columns are case name, stub state, expected limitReached and expected callsAllowed. A
     * stopped backend gives the same result as allowed, and only setCallsDisabled turns
     * callsAllowed off.
     */
    static Stream<Arguments> quotaAnswers() {
        return Stream.of(
                Arguments.of("allowed", (Consumer<LlmBackendStub>) stub -> stub.setAllowed(true), false, true),
                Arguments.of("limit reached", (Consumer<LlmBackendStub>) stub -> stub.setAllowed(false), true, true),
                Arguments.of("calls disabled (SU0033)", (Consumer<LlmBackendStub>) LlmBackendStub::setCallsDisabled, false, false),
                Arguments.of("backend down", (Consumer<LlmBackendStub>) LlmBackendStub::close, false, true));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("quotaAnswers")
    void callsLimitCheck(String name, Consumer<LlmBackendStub> state, boolean limitReached, boolean callsAllowed) {
        state.accept(backend);

        LLMQuotaResponse quota = new LLMApiService().checkLLMCallsLimitReachedForUser();

        assertThat(quota.isLimitReached()).isEqualTo(limitReached);
        assertThat(quota.isLLMCallsAllowed()).isEqualTo(callsAllowed);
    }
}
