/*
 * Holds the data for a JUnit 4 statement that expects an exception: the expected exception value,
 * the statements to run, and generator variables taken from the path output at construction.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.experimental.NonFinal;

/**
 * Written fully qualified because the imported Value type shares the annotation's simple name.
 */
@EqualsAndHashCode(callSuper = true)
@lombok.Value
@NonFinal
public class ActExceptionExpectedJUnit4StateData extends StateData {

    Value exceptionValue;
    List<TestStatement> statements;
    List<GeneratorVariable> variables;

    public ActExceptionExpectedJUnit4StateData(Value exceptionValue, List<TestStatement> statements, PathOutputData pathOutputData) {
        this.exceptionValue = exceptionValue;
        this.statements = statements;
        // Copied into a new list, so later changes to the returned collection don't reach this
        // object.
        this.variables = new ArrayList<>(GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData));
    }
}
