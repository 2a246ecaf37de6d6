package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.JsonPathIsStatementStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * The BasicIxnevioTypeAssertStatementGenerator class is responsible for generating assert statements
 * for basic values. It creates jsonPath assert statements that compare a field
 * with the converted expected value using the {@code is} matcher.
 */
@EqualsAndHashCode
public class BasicIxnevioTypeAssertStatementGenerator implements IxnevioTypeAssertStatementGenerator {


    /**
     * Registers the static imports for jsonPath and is on outputData, then appends exactly one
     * andExpect assertion for fieldName under jsonPathPrefix. The class has no fields, so the
     * Lombok equals treats all instances as equal.
     */
    @Override
    public void generateAssertStatement(String fieldName,
                                        Value parameterValue,
                                        TestOutputData outputData,
                                        List<TestStatement> statements,
                                        PathOutputData pathOutputData,
                                        String jsonPathPrefix) {

        // Adding static imports used by the jsonPath assertion
        ImportUtil.addStaticImportStatement("org.springframework.test.web.servlet.result.MockMvcResultMatchers",
                "jsonPath", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is", outputData);

        // The value is converted to its source form before it is placed into the assertion state.
        createJsonPathAssertStatementForBasicContent(fieldName, parameterValue, statements, outputData, pathOutputData, jsonPathPrefix);
    }

    /**
     * Creates a jsonPath assert statement for basic content.
     *
     * @param fieldName      The field name.
     * @param parameterValue The value.
     * @param statements     The list of statements.
     * @param outputData     Test output data.
     * @param pathOutputData Path output data.
     */
    private void createJsonPathAssertStatementForBasicContent(String fieldName,
                                                              Value parameterValue,
                                                              List<TestStatement> statements,
                                                              TestOutputData outputData,
                                                              PathOutputData pathOutputData,
                                                              String jsonPathPrefix) {

        // Convert the value
        String convertedValue = ObjectCreatorUtil.convertValue(parameterValue, false, outputData, pathOutputData);
        // Create JsonPathIsStatementStateData
        JsonPathIsStatementStateData assertStateData = new JsonPathIsStatementStateData(
                "resultActions.andExpect", fieldName, convertedValue, jsonPathPrefix);

        // Add the statement to the list
        statements.add(new TestAssertStatement(assertStateData));
    }
}
