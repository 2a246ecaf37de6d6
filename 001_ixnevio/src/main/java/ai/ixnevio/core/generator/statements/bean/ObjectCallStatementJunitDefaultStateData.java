/*
 * Holds the data for one generated JUnit statement that calls a method on an object, set once by
 * the constructor and never reassigned. Lombok's @Data turns the final fields into read-only
 * getters, and equals and hashCode also take in the superclass fields.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The type Object call statement JUnit default state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ObjectCallStatementJunitDefaultStateData extends StateData {
    private final List<GeneratorVariable> variables;
    private final String methodName;
    private final String returnType;

    private final String returnGenericType;
    private final List<InputParameter> inputs;

    private final boolean captureResult;

    /**
     * Instantiates a new Object call statement JUnit default state data.
     */
    public ObjectCallStatementJunitDefaultStateData(PathOutputData pathOutputData, String methodName, String returnType,
            String returnGenericType, List<InputParameter> inputs, boolean captureResult) {
        // Copies the variables found in pathOutputData into a new ArrayList, so adding to or
        // removing from either list later leaves the other unchanged.
        this.variables = new ArrayList<>(GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData));
        this.methodName = methodName;
        this.returnType = returnType;
        this.returnGenericType = returnGenericType;
        // The inputs list is kept as given, so changes the caller makes to it afterwards show
        // through here.
        this.inputs = inputs;
        this.captureResult = captureResult;
    }
}
