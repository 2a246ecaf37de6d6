/*
 * Builds several Content kinds inside a Value, writes the Value as JSON with Jackson and reads it
 * back. It then checks that the read Content has the same class and is diff-compatible with the
 * written one. The parameterised cases take a factory from Integer to Content, so the same content
 * can be rebuilt with a different inner int, which must not be compatible. The collector case only
 * checks the round trip.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Saved input parameters are compared with new ones through Content.isDiffCompatibleWith after a
 * JSON round trip: a content read back must match the one written, and a changed inner value
 * must not.
 */
class ContentDiffCompatibilityTest {

    /**
     * One ObjectMapper with default settings is shared by all cases; no extra modules or type
     * settings are registered here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Each factory puts its Integer into the inner value: the pair's value, the optional's value,
     * the stream value, or the capacity parameter of the new instance.
     */
    static Stream<Arguments> contents() {
        return Stream.of(
                Arguments.of("pair", (Function<Integer, Content>) n ->
                        new PairContent(ValueCreator.createValueString("k"), ValueCreator.createValueInt(n))),
                Arguments.of("optional", (Function<Integer, Content>) n ->
                        new OptionalContent(ValueCreator.createValueInt(n))),
                Arguments.of("input stream value", (Function<Integer, Content>) n ->
                        new InputStreamContentValue("read", ValueCreator.createValueInt(n))),
                Arguments.of("new instance parameters", (Function<Integer, Content>) n ->
                        new NewInstanceContent("java.lang.StringBuilder",
                                List.of(new ParameterExercised("capacity", ValueCreator.createValueInt(n))))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("contents")
    void contentReadBackFromJsonIsCompatibleAndChangedValueIsNot(String name, Function<Integer, Content> create)
            throws Exception {
        Value written = new Value(IxnevioType.OBJECT, create.apply(1), "java.lang.Object");

        // Reading goes through Value.class rather than the Content subclass, so the JSON alone
        // decides which Content class comes back.
        Value read = MAPPER.readValue(MAPPER.writeValueAsString(written), Value.class);

        assertThat(read.getContent()).isInstanceOf(create.apply(1).getClass());
        assertThat(read.isDiffCompatibleWith(written, true)).isTrue();
        // The same content kind built with 2 instead of 1 is compared with the written value and
        // must be found incompatible.
        assertThat(new Value(IxnevioType.OBJECT, create.apply(2), "java.lang.Object").isDiffCompatibleWith(written, true))
                .isFalse();
    }

    @Test
    void collectorContentReadsBackFromJson() throws Exception {
        Value written = new Value(IxnevioType.OBJECT, new CollectorContent(CollectorContent.COLLECTOR_TYPE.TO_LIST,
                "java.util.List", List.of(ValueCreator.createValueInt(1))), "java.lang.Object");

        Value read = MAPPER.readValue(MAPPER.writeValueAsString(written), Value.class);

        assertThat(read.getContent()).isInstanceOf(CollectorContent.class);
        assertThat(read.isDiffCompatibleWith(written, true)).isTrue();
    }
}
