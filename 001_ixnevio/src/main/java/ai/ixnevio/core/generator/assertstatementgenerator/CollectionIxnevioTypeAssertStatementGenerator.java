package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.util.ImportUtil;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Asserts only the size of a collection, array or map value, never its elements. With no fields,
 * every instance is equal under the Lombok equals.
 */
@EqualsAndHashCode
public class CollectionIxnevioTypeAssertStatementGenerator implements IxnevioTypeAssertStatementGenerator {

    /**
     * Only CollectionContent and ArrayContent produce a statement. Any other content still adds
     * the jsonPath import but adds no assertion.
     */
    @Override
    public void generateAssertStatement(String fieldName,
                                        Value parameterValue,
                                        TestOutputData outputData,
                                        List<TestStatement> statements,
                                        PathOutputData pathOutputData,
                                        String jsonPathPrefix) {

        // Adding static import for jsonPath
        ImportUtil.addStaticImportStatement("org.springframework.test.web.servlet.result.MockMvcResultMatchers",
                "jsonPath", outputData);
        // Handling statements based on type
        if (parameterValue.getContent() instanceof CollectionContent collectionContent) {
            // The expected size is the number of recorded parameters, so an empty collection gives
            // a size of 0.
            createJsonPathAssertStatement(fieldName, parameterValue.getValueType(), statements,
                    outputData, jsonPathPrefix, collectionContent.getParameters().size());
        } else if (parameterValue.getContent() instanceof ArrayContent arrayContent) {
            createJsonPathAssertStatement(fieldName, parameterValue.getValueType(), statements,
                    outputData, jsonPathPrefix, arrayContent.getValues().size());
        }
    }

    /**
     * Creates JSON path assert statements for a given field.
     * It handles different types such as Map, and Collection,
     * and constructs corresponding assertion statements with the specified size.
     *
     * @param fieldName The name of the field for which the assertion is to be created.
     * @param valueType The type of the value associated with the field. This is used to determine the appropriate assertion type.
     * @param statements A list where the generated assertion statement will be added. This list is used to collect all assertion statements.
     * @param outputData Contains additional information about the test output. Used to build the assertion statement.
     * @param jsonPathPrefix The prefix prepended to the field name to build the JSON path.
     * @param size The expected size of the collection or map associated with the field. This value is used in the assertion statement.
     */
    private void createJsonPathAssertStatement(String fieldName,
                                               String valueType,
                                               List<TestStatement> statements,
                                               TestOutputData outputData,
                                               String jsonPathPrefix,
                                               int size) {

        // Construct the JSON path for the given field
        String jsonPath = jsonPathPrefix + fieldName;
        // An empty field name under the prefix "$." would give "$.", so the root is addressed as
        // "$" instead. The prefix "$." with the field "items" gives "$.items".
        if ("$.".equals(jsonPath)) {
            jsonPath = "$";
        }

        String assertion;

        // Map types assert with aMapWithSize. Every other type, arrays included, uses hasSize.
        if (TypeUtil.isMap(valueType)) {
            // Generate assertion statements for Map type
            assertion = processAssertion(outputData, size, jsonPath, "aMapWithSize");
        } else {
            // Generate assertion statements for Collection type
            assertion = processAssertion(outputData, size, jsonPath, "hasSize");
        }

        // The assertion text is chained onto resultActions.andExpect.
        AssertStateData assertStateData = new AssertStateData(
                "resultActions.andExpect", assertion);
        statements.add(new TestAssertStatement(assertStateData));
    }

    /**
     * Generates an assertion statement using the provided parameters.
     * This method adds a static import to the test output data and constructs the assertion string.
     *
     * @param outputData Contains additional information about the test output.
     * @param size The expected size of the collection or map.
     * @param jsonPath The JSON path of the field being asserted.
     * @param function The function used in the assertion (e.g., "hasSize" or "aMapWithSize").
     * @return The constructed assertion string.
     */
    private String processAssertion(TestOutputData outputData, int size, String jsonPath, String function) {
        // Add static import for the function used in the assertion
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", function, outputData);
        // Construct and return the assertion string
        return getAssertionString(jsonPath, function, size);
    }

    /**
     * Constructs an assertion string for a JSON path using the specified function and size.
     *
     * @param jsonPath The JSON path of the field being asserted.
     * @param hasSize The function used in the assertion (e.g., "hasSize" or "aMapWithSize").
     * @param size The expected size of the collection or map.
     * @return The constructed assertion string.
     */
    private String getAssertionString(String jsonPath, String hasSize, int size) {
        // Example: "$.items", "hasSize" and 3 give jsonPath("$.items", hasSize(3)).
        return "jsonPath(\"" + jsonPath + "\", " +
                hasSize + "(" + size + "))";
    }

}
