/*
 * Contract for adding assertion statements for the response value at key to the given list.
 * Implementations return nothing and work by side effect on statements and testOutputData.
 */
package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.Statement2;

import java.util.List;

public interface IxnevioTypeAssertStatementGenerator {
    void generateAssertStatement(String key, Value value, TestOutputData testOutputData,
                                 List<Statement2> statements, PathOutputData pathOutputData, String methodName);
}
