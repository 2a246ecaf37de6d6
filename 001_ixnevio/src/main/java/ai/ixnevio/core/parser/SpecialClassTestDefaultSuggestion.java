/*
 * Maps a few JDK type names to ready-made Content describing how a generated test can obtain an
 * instance of that type: either a no-argument constructor call or a static factory call with fixed
 * literal arguments. The static initializer fills the map once, and after that it is only read
 * through getDefaultSuggestion.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SpecialClassTestDefaultSuggestion {

    private static final String INSTANT_CLASS = "java.time.Instant";
    private static final String LOCALTIME_CLASS = "java.time.LocalTime";
    private static final String LOCAL_DATE_TIME_CLASS = "java.time.LocalDateTime";
    private static final String OUTPUT_STREAM_CLASS = "java.io.OutputStream";
    private static final String BYTE_ARRAY_OUTPUT_STREAM_CLASS = "java.io.ByteArrayOutputStream";
    private static final String BYTE_BUFFER_CLASS = "java.nio.ByteBuffer";
    private static final String UUID_CLASS = "java.util.UUID";

    /**
     * Keyed by exact fully qualified class name, so subtypes and any other names find no entry.
     */
    private static final Map<String, Content> defaultContentSuggested = new HashMap<>();

    static {
        // Each Content is built once here, and every lookup returns that same instance rather than
        // a fresh one.
        defaultContentSuggested.put(INSTANT_CLASS, createSuggestedForInstant());
        defaultContentSuggested.put(LOCALTIME_CLASS, createSuggestedForLocalTime());
        defaultContentSuggested.put(LOCAL_DATE_TIME_CLASS, createSuggestedForLocalDateTime());
        defaultContentSuggested.put(OUTPUT_STREAM_CLASS, createSuggestedForOutputStream());
        defaultContentSuggested.put(BYTE_BUFFER_CLASS, createSuggestedForByteBuffer());
        defaultContentSuggested.put(UUID_CLASS, createSuggestedForUuid());
    }

    /**
     * Returns null for any type that is not a key, including ByteArrayOutputStream and a null
     * argument, so callers must handle the missing case.
     */
    public static Content getDefaultSuggestion(String type){
        return defaultContentSuggested.get(type);
    }

    private static Content createSuggestedForOutputStream(){
        // OutputStream is abstract, so its suggestion constructs the concrete
        // ByteArrayOutputStream with an empty argument list.
        return new NewInstanceContent(BYTE_ARRAY_OUTPUT_STREAM_CLASS, List.of());
    }

    private static Content createSuggestedForInstant(){
        // Each ParameterExercised pairs the factory's parameter name with a literal value; here
        // the factory is Instant.ofEpochSecond with one long argument.
        var epochSecond = new ParameterExercised("epochSecond", ValueCreator.createValueLong(1700000000L));
        return new StaticMethodReturnContent(INSTANT_CLASS, "ofEpochSecond", List.of(epochSecond));
    }

    private static Content createSuggestedForLocalTime(){
        var hour = new ParameterExercised("hour", ValueCreator.createValueInt(12));
        var minute = new ParameterExercised("minute", ValueCreator.createValueInt(15));
        // Arguments keep the factory's order, so this describes LocalTime.of(12, 15), the time
        // 12:15.
        return new StaticMethodReturnContent(LOCALTIME_CLASS, "of", List.of(hour, minute));
    }

    private static Content createSuggestedForLocalDateTime(){
        var text = new ParameterExercised("text", ValueCreator.createValueString("2024-01-01T10:15:30"));
        // The text is in ISO local date-time form, which LocalDateTime.parse accepts without a
        // formatter.
        return new StaticMethodReturnContent(LOCAL_DATE_TIME_CLASS, "parse", List.of(text));
    }

    private static Content createSuggestedForByteBuffer(){
        var capacity = new ParameterExercised("capacity", ValueCreator.createValueInt(64));
        // Describes ByteBuffer.allocateDirect(64), a direct buffer holding 64 bytes.
        return new StaticMethodReturnContent(BYTE_BUFFER_CLASS, "allocateDirect", List.of(capacity));
    }

    private static Content createSuggestedForUuid(){
        var name = new ParameterExercised("name", ValueCreator.createValueString("12345678-0000-abcd-1234-abcdef123456"));
        // The string is in the canonical hyphenated form that UUID.fromString parses.
        return new StaticMethodReturnContent(UUID_CLASS, "fromString", List.of(name));
    }
}
