/*
 * Emits a size assertion for collection or array values. It requests the jsonPath import, counts
 * the elements of the value's content and builds text of the form jsonPath("<path>", hasSize(n))
 * for the caller's list. Map types get aMapWithSize(n) instead. Content that is neither
 * CollectionContent nor ArrayContent adds no statement, though the jsonPath import request has
 * already been made.
 */
package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.util.ImportManager;

import java.util.List;

public class CollectionIxnevioTypeAssertStatementGenerator implements IxnevioTypeAssertStatementGenerator {
    private final ClassLoader classLoader;

    public CollectionIxnevioTypeAssertStatementGenerator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }


    @Override
    public void generateAssertStatement(String key, Value value, TestOutputData testOutputData, List<Statement2> statements, PathOutputData pathOutputData, String methodName) {

        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStatement("org.springframework.test.web.servlet.result.MockMvcResultMatchers", "jsonPath", testOutputData);

        if (value.getContent() instanceof CollectionContent collectionContent) {

            // For a collection the count is the number of its parameters.
            addSizeAssertStatement(key, value.getValueType(), statements, testOutputData, methodName, collectionContent.getParameters().size());

        } else if (value.getContent() instanceof ArrayContent arrayContent) {
            // For an array the count is the number of its values.
            addSizeAssertStatement(key, value.getValueType(), statements, testOutputData, methodName, arrayContent.getValues().size());
        }
    }

    private void addSizeAssertStatement(String key, String valueType, List<Statement2> statements, TestOutputData testOutputData, String methodName, int size) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // The path is methodName followed directly by key with no separator, e.g. "$." plus
        // "items" gives "$.items".
        String fullKey = methodName + key;
        // A bare "$." (for example prefix "$." with an empty key) is rewritten to "$" so that the
        // JSON root itself is measured.
        if ("$.".equals(fullKey)) {
            fullKey = "$";
        }
        String outcome;
        // TypeUtil decides from the type name whether the value is a map, which selects
        // aMapWithSize, and every other type gets hasSize.
        if (typeUtil.isMap(valueType)) {
            String methodCallResult = buildSizeMatcher(testOutputData, size, fullKey, "aMapWithSize");
            outcome = methodCallResult;
        } else {
            String methodCallResult = buildSizeMatcher(testOutputData, size, fullKey, "hasSize");
            outcome = methodCallResult;
        }
       statements.add(new NamedAssertStatement(new AssertStateData("resultActions.andExpect", outcome)));
    }

    /**
     * The last parameter is the matcher name, used both for the static import and in the emitted
     * call text.
     */
    private String buildSizeMatcher(TestOutputData testOutputData, int size, String value, String hasSize) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStatement("org.hamcrest.Matchers", hasSize, testOutputData);
        return formatJsonPath(value, hasSize, size);
    }


    /**
     * For example, key "$.items", methodName "hasSize" and size 3 give jsonPath("$.items",
     * hasSize(3)); the key is inserted without escaping.
     */
    private String formatJsonPath(String key, String methodName, int size) {
        return "jsonPath(\"" + key + "\", " + methodName + "(" + size + "))";
    }
}
