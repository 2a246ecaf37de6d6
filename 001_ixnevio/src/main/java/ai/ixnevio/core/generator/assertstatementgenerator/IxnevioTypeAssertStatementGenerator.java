/*
 * Contract for the per-type assert generators that the factory picks; each shown implementation
 * appends assertions for one field to the statements list and registers its static imports in
 * outputData.
 */
package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.List;

public interface IxnevioTypeAssertStatementGenerator {
    /**
     * The JSON path is jsonPathPrefix plus fieldName; for example "$." with an empty field becomes
     * "$" in the collection generator.
     */
    void generateAssertStatement(String fieldName,
                                 Value parameterValue,
                                 TestOutputData outputData,
                                 List<TestStatement> statements,
                                 PathOutputData pathOutputData,
                                 String jsonPathPrefix);


}
