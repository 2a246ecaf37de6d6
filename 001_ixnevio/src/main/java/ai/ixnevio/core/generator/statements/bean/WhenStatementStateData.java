/*
 * Builds the data for one when-statement: the variables, reference name, exercised method, input
 * parameter, return object, statement type and return type passed in. The constructor also renders
 * the exercised method's arguments into one comma-joined string through
 * WhenStatementStateDataUtil. That rendering needs the path's PathOutputData from the
 * TestOutputData, but neither the path id nor the output data is stored. The skip flag and the
 * multiple-return list are the only parts that can change after construction. Lombok supplies
 * accessors and equals/hashCode, which include StateData.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.statements.util.WhenStatementStateDataUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class WhenStatementStateData extends StateData {

    /**
     * Overrides the StateData method so that it always returns true for this type.
     */
    @Override
    public boolean deduplicateRenderedStatement() { return true; }

    private final Collection<GeneratorVariable> variables;

    private final String referenceName;

    private final MethodExercised methodExercised;

    private final InputParameter inputParameter;

    private final String parameters;

    private final String returnObject;

    private final String whenStatementType;

    private final List<String> multipleReturn;

    /**
     * Not final, so Lombok generates a setter; it is the only field a caller can reassign after
     * construction.
     */
    private boolean isSkip;

    private final String returnType;

    public WhenStatementStateData(Collection<GeneratorVariable> variables, String referenceName,
                                  MethodExercised methodExercised, InputParameter inputParameter, String returnObject,
                                  String whenStatementType, String pathId, TestOutputData outputData, String returnType) {
        this.variables = variables;
        this.referenceName = referenceName;
        this.methodExercised = methodExercised;
        this.inputParameter = inputParameter;
        // The argument string is built once here; later changes to methodExercised's parameters do
        // not update it.
        this.parameters = convertParametersMethodExercised(methodExercised, pathId, outputData, inputParameter);
        this.returnObject = returnObject;
        this.whenStatementType = whenStatementType;
        this.isSkip = false;
        // Starts empty; the field is final, so callers fill the list through its getter rather
        // than replacing it.
        this.multipleReturn = new ArrayList<>();
        this.returnType = returnType;
    }

    /**
     * Maps each exercised parameter to its text in order and joins the pieces with "," and no
     * space, so texts "a" and "b" give "a,b" and an empty parameter list gives "".
     */
    private String convertParametersMethodExercised(MethodExercised method, String pathId, TestOutputData outputData, InputParameter inputParameter) {
        final List<MethodParameterExercised> methodParameters = method.getParameters();
        final PathOutputData pathOutputData = outputData.getPathOutputData(pathId);
        final boolean targetMethodIsStatic = pathOutputData.isTargetMethodIsStatic();
        // A call counts as static only when the input parameter's type is STATIC.
        final boolean isStaticCall = InputParameterType.STATIC == inputParameter.getType();
        // Worked out once for the whole parameter list, so every non-matching parameter gets the
        // same value in addEqIfHasOneAny.
        final boolean hasOneAny = WhenStatementStateDataUtil.hasOneAny(methodParameters, isStaticCall, targetMethodIsStatic);
        return methodParameters.stream()
                .map(p -> {
                    final IxnevioType ixnevioType = WhenStatementStateDataUtil.getIxnevioType(p);
                    // Any one of these five checks is enough for the parameter to go through
                    // convertAnyParameter instead of the value path.
                    if ((
                            WhenStatementStateDataUtil.isAnyOrCollection(isStaticCall, ixnevioType)
                                    || WhenStatementStateDataUtil.isInnerClass(ixnevioType)
                                    || WhenStatementStateDataUtil.isThisAndIsStaticCallAndTargetMethodIsStatic(ixnevioType, isStaticCall, targetMethodIsStatic)
                                    || WhenStatementStateDataUtil.isObjectCreatedByTargetCode(p)
                                    || WhenStatementStateDataUtil.isBigDecimal(p)
                    )) {
                        return WhenStatementStateDataUtil.convertAnyParameter(outputData, ixnevioType, p);
                    } else {
                        // The value path uses getValue to choose between the enum check's text
                        // form and convertRegularParameter, then passes the result to
                        // addEqIfHasOneAny.
                        return WhenStatementStateDataUtil.addEqIfHasOneAny(
                                outputData,
                                hasOneAny,
                                WhenStatementStateDataUtil.getValue(
                                        WhenStatementStateDataUtil.isAnEnum(ixnevioType),
                                        p.getValue().toTextFormat(new TestGeneratorClassNameExtractor(outputData)),
                                        WhenStatementStateDataUtil.convertRegularParameter(method, pathId, outputData, p)
                                )
                        );
                    }
                }).collect(Collectors.joining(","));
    }

}
