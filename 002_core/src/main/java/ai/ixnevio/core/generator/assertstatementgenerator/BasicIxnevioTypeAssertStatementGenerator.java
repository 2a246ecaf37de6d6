/*
 * Builds one MockMvc assertion for a plain value. It passes the MockMvcResultMatchers.jsonPath and
 * Hamcrest Matchers.is pairs to an ImportManager along with testOutputData, then renders the
 * expected value as code. Finally it appends a named jsonPath-is statement chained on
 * resultActions.andExpect to the caller's list, working only by side effect.
 */
package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.bean.JsonPathIsStatementStateData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.ValueCodeGenerator;

import java.util.List;

public class BasicIxnevioTypeAssertStatementGenerator implements IxnevioTypeAssertStatementGenerator {

    /**
     * Used for every ImportManager and ValueCodeGenerator this generator creates.
     */
    private final ClassLoader classLoader;

    public BasicIxnevioTypeAssertStatementGenerator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void generateAssertStatement(String key, Value value, TestOutputData testOutputData, List<Statement2> statements, PathOutputData pathOutputData, String methodName) {

        // A new ImportManager is built on each call.
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStatement("org.springframework.test.web.servlet.result.MockMvcResultMatchers",
                "jsonPath", testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "is", testOutputData);
        addBasicAssertStatement(key, value, statements, testOutputData, pathOutputData, methodName);

    }

    private void addBasicAssertStatement(String key, Value value, List<Statement2> statements, TestOutputData testOutputData, PathOutputData pathOutputData, String methodName) {
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(classLoader);
        // The string returned here becomes the expected argument of the assertion, and key and
        // methodName are handed on unchanged.
        String expected = valueCodeGenerator.generateValueOrVariable(value, false, testOutputData, pathOutputData);
        statements.add(new NamedAssertStatement(new JsonPathIsStatementStateData("resultActions.andExpect", key, expected, methodName)));
    }

}
