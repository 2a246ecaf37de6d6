package ai.ixnevio.core.input.yaml;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes the class final with a private constructor, so it only holds constants.
 */
@UtilityClass
public class YAMLLanguage {

    // Test types
    public static final String SPRING_WEB_MVC = "SpringWebMvc";

    // Attribute names to refer in the test-case
    public static final String MOCK_EXPRESSIONS_FIELDS = "mock-expressions";
    public static final String TARGET_MOCK_EXPRESSIONS = "target-mock-expressions";
    public static final String ALTERED_VARIABLES = "altered-variables";
    public static final String ALTERED_FIELDS = "altered-fields";
    public static final String TARGET_FIELDS = "target-fields";
    public static final String MOCK_NAME = "mock-name";
    public static final String METHOD_CALLS_FIELDS = "method-calls";
    public static final String FIELDS_ATTRIBUTE = "fields";
    public static final String PROPERTIES_ATTRIBUTE = "properties";
    public static final String ELEMENTS_ATTRIBUTE = "elements";
    /**
     * This ends with "elements", so only exact comparisons tell it apart from ELEMENTS_ATTRIBUTE.
     */
    public static final String INPUT_STREAM_ELEMENTS_ATTRIBUTE = "input-stream-elements";
    public static final String ELEMENT_KEYWORD = "ELEMENT";
    public static final String RESULT_ATTRIBUTE = "result";

    // Mock and builder markers
    public static final String MOCK_KEYWORD = "MOCK";
    public static final String BUILDER_KEYWORD = "BUILDER";

    // Keywords used to deal with types declared in the YAML test-case
    public static final String CLASS_KEYWORD = ".class";
    public static final String ITERATOR_KEYWORD = ".iterator()";
    /**
     * This begins with ".class", so a contains or startsWith test for CLASS_KEYWORD also matches
     * it.
     */
    public static final String CLASS_REAL_KEYWORD = ".class.real";

    // Special values
    public static final String NULL_KEYWORD = "NULL";
    public static final String THIS_KEYWORD = "THIS";
    public static final String ANY_KEYWORD = "ANY";
    /**
     * "NOT_NULL" contains "NULL", so only exact comparisons tell the two apart.
     */
    public static final String NOT_NULL_KEYWORD = "NOT_NULL";
    public static final String VOID_KEYWORD = "VOID";
    public static final String NEW_KEYWORD = "NEW";  // a new instance is created
    public static final String THROW_KEYWORD = "THROW"; // some exception was thrown by a method call.

    // Special method calls
    public static final String EVAL_KEYWORD = "EVAL";
    public static final String MAP_ENTRY_KEYWORD = "Map.entry";
    public static final String PAIR_OF_KEYWORD = "Pair.of";
    /**
     * "ImmutablePair.of" contains "Pair.of", so a contains test for PAIR_OF_KEYWORD also matches
     * it.
     */
    public static final String IMMUTABLE_PAIR_OF_KEYWORD = "ImmutablePair.of";
    public static final String ENUM_VALUE_OF_KEYWORD = "Enum.valueOf";
    public static final String OPTIONAL_OF_NULLABLE_KEYWORD = "Optional.ofNullable";

    // Attribute to use to refer to an object that must be in scope anywhere where it is requested.
    public static final String REF_KEYWORD = "REF";
    // Array marks for the YAML language
    public static final String ARRAY_MARK = "[]";

}
