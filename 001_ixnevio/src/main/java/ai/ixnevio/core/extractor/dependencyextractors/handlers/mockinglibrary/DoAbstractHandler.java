/*
 * Base for do-style stubbing handlers. It records the stubbed call either as a call on a field or
 * input variable, or as an internal method with a return value. handleDependency tries the
 * variable path first and falls back to the internal-method path only when no variable is found.
 * Subclasses supply the expected return values that the variable path uses. The internal path
 * takes its return values from the stubbing call's own arguments: the first argument, plus each
 * element of a second argument that is an ARRAY. Each path moves the shared dependency cursor only
 * when it records something.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyExtractorsUtil;
import ai.ixnevio.core.extractor.dependencyextractors.TransitiveCallDependencyInputParameterExtractor;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.MethodExercisedHandler;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public abstract class DoAbstractHandler implements DependencyExtractorHandler {

    /**
     * The do-style static call. Its first parameter, if any, is the internal-method return value,
     * and its second may be an array of further return values.
     */
    protected final StaticCallDependency staticCallDependency;

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameters,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        if (!handleTransitiveDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo)) {
            handleInternalMethodTransitiveDependency(inputParameterList, inputParameterExtractorInfo);
        }
    }

    /**
     * Returns true only when a field or input parameter was found for the transitive call. The
     * fallback path depends on this flag.
     */
    private boolean handleTransitiveDependency(List<InputParameter> fieldInputParameters, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
        Dependency whenStmtDependency = inputParameterExtractorInfo.peekDependency();
        if (whenStmtDependency instanceof TransitiveCallDependency transitiveDependency) {
            TransitiveCallDependencyInputParameterExtractor whenStmtDependencyExtractor = new TransitiveCallDependencyInputParameterExtractor(transitiveDependency);
            // A matching field takes priority. The input parameters are searched only when no
            // field matches.
            InputParameter inputParameterForVariable = whenStmtDependencyExtractor.getFieldToProgram(fieldInputParameters);
            if (inputParameterForVariable == null) {
                inputParameterForVariable = whenStmtDependencyExtractor.getInputParamToProgram(inputParameterList, inputParameterExtractorInfo);
            }
            if (inputParameterForVariable != null) {
                // Consumes the transitive dependency that was just matched.
                inputParameterExtractorInfo.seekDependency(1);

                List<InputParameter> copiedInputParamMethodVariableList = new ArrayList<>();
                int size = getReturnValuesExpected().size();
                // The found parameter is added once, plus one copy for each further expected
                // value. For example, size 3 adds the original and 2 copies, and size 0 or 1 adds
                // only the original.
                inputParameterList.add(inputParameterForVariable);
                copiedInputParamMethodVariableList.add(inputParameterForVariable);
                for (int i = 1; i < size; i++) {
                    InputParameter methodCallVariableCopy = inputParameterForVariable.copy();
                    inputParameterList.add(methodCallVariableCopy);
                    copiedInputParamMethodVariableList.add(methodCallVariableCopy);
                }

                // Receives the variable parameters and the expected return values as two lists.
                // When there is more than one value, the lists are the same length.
                new MethodExercisedHandler().createMethodExercised(
                        staticCallDependency.getMethod(),
                        inputParameterExtractorInfo,
                        copiedInputParamMethodVariableList,
                        getReturnValuesExpected()
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Return values used when the stubbed call is on a variable. An empty list still adds the
     * variable parameter once.
     */
    protected abstract List<Value> getReturnValuesExpected();

    protected void handleInternalMethodTransitiveDependency(List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
        // Skips the run of "eq" static calls that starts at offset 1. For example, with [cursor,
        // eq, eq, transitive] the loop ends at offset 3.
        int offset = 1;
        Dependency dependency = inputParameterExtractorInfo.peekDependency(offset);
        while (dependency instanceof StaticCallDependency staticDependency && "eq".equals(staticDependency.getMethod().getName())) {
            offset++;
            dependency = inputParameterExtractorInfo.peekDependency(offset);
        }
        if (dependency instanceof TransitiveCallDependency internalMethodDependency) {
            MethodCallInfo methodCallInfo = internalMethodDependency.getMethod();
            // A do-call with no arguments gets a void return value from DependencyExtractorsUtil.
            Value returnValue = staticCallDependency.getMethod().getParameters().isEmpty() ?
                    DependencyExtractorsUtil.createVoidValue() : staticCallDependency.getMethod().getParameters().get(0).getValue();
            returnValue = DependencyExtractorsUtil.handleForThenThrow(returnValue);

            // Aligns the stubbed value's types with the internal method's declared return type
            // before it is recorded.
            adjustReturnValueTypes(returnValue, methodCallInfo);

            addInternalMethod(inputParameterList, inputParameterExtractorInfo, methodCallInfo, returnValue);
            // Each array element passed as the second argument is recorded as one more call to the
            // same internal method, after the first.
            handleArrayParameters(inputParameterList, inputParameterExtractorInfo, methodCallInfo);
            // Moves past the "eq" calls and the internal method call. For example, offset 3 leads
            // to seekDependency(4).
            inputParameterExtractorInfo.seekDependency(offset + 1);
        }
    }

    /**
     * Sets the value type to the method's return type when that type is a basic primitive, or when
     * the value is NULL with a blank type. The generic type is copied only when the two types then
     * agree, so the first step can enable the second.
     */
    private void adjustReturnValueTypes(Value returnValue, MethodCallInfo methodCallInfo) {
        if (TypeUtil.isBasicPrimitiveType(methodCallInfo.getReturnType()) ||
                returnValue.getIxnevioType() == IxnevioType.NULL && StringUtils.isBlank(returnValue.getValueType())) {
            returnValue.setValueType(methodCallInfo.getReturnType());
        }
        if (Objects.equals(returnValue.getValueType(), methodCallInfo.getReturnType())) {
            returnValue.setGenericValueType(methodCallInfo.getGenericReturnType());
        }
    }

    private void handleArrayParameters(List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo, MethodCallInfo methodCallInfo) {
        int parametersSize = staticCallDependency.getMethod().getParameters().size();
        if (parametersSize > 1) {
            Value arrValue = staticCallDependency.getMethod().getParameters().get(1).getValue();
            // Uses the content if there is one, and the suggested content otherwise. The elements
            // are used only when this is ArrayContent and the value is typed ARRAY.
            Content content = arrValue.getContent() != null ? arrValue.getContent() : arrValue.getSuggestedContent();
            if (arrValue.getIxnevioType() == IxnevioType.ARRAY && content instanceof ArrayContent arrContent) {
                for (Value value : arrContent.getAllValues()) {
                    adjustReturnValueTypes(value, methodCallInfo);
                    addInternalMethod(inputParameterList, inputParameterExtractorInfo, methodCallInfo, value);
                }
            }
        }
    }

    /**
     * Appends one INTERNAL parameter named "internalMethod". Its exercised method carries the
     * call's name, its parameters, its declared exceptions and the return value, with a uuid
     * filled in if missing.
     */
    protected void addInternalMethod(
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo,
            MethodCallInfo testMethodCallInfo, Value returnValue) {
        List<MethodParameterExercised> parameters = extractMethodParameters(inputParameterExtractorInfo, testMethodCallInfo);
        MethodExercised methodExercised = new MethodExercised(
                testMethodCallInfo.getName(), parameters, testMethodCallInfo.getThrowsExceptions(),
                inputParameterExtractorInfo.fillUuidIfNull(returnValue));
        inputParameterList.add(
                new InputParameter(InputParameterType.INTERNAL, "internalMethod",
                        methodExercised, List.of(), null, null, null)
        );
    }

    /**
     * Builds one exercised parameter per declared parameter, in order. Each one is made from
     * copy() of that parameter's value, with a uuid filled in if missing.
     */
    private List<MethodParameterExercised> extractMethodParameters(InputParameterExtractorInfo inputParameterExtractorInfo, MethodCallInfo testMethodCallInfo) {
        List<MethodParameterExercised> parameters = new ArrayList<>();
        for (int i = 0; i < testMethodCallInfo.getParameters().size(); i++) {
            Value methodCallInfoValue = testMethodCallInfo.getParameters().get(i).getValue();
            MethodParameterExercised param = new MethodParameterExercised(
                    inputParameterExtractorInfo.fillUuidIfNull(methodCallInfoValue.copy()));
            parameters.add(param);
        }
        return parameters;
    }
}
