/*
 * Holds the data for a JUnit 4 act step that is expected to throw: the exception value, the step's
 * statements and the generator variables for the path; Lombok adds getters and equality including
 * the superclass.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ActExceptionExpectedJUnit4StateData extends StateData {
    private final Value exceptionValue;
    private final List<Statement2> statements;
    private final List<GeneratorVariable> variables;

    public ActExceptionExpectedJUnit4StateData(Value exceptionValue, List<Statement2> statements, PathOutputData pathOutputData) {
        this.exceptionValue = exceptionValue;
        this.statements = statements;

        // The variables are copied into a new list, so this bean keeps its own list apart from the
        // collection the lookup returned.
        variables = new ArrayList<>(GeneratorVariables.getVariables(pathOutputData));
    }
}
