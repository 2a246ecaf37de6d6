/*
 * Works from a recorded transitive call to decide which parameter a mocked call programs and what
 * that parameter receives. getFieldToProgram and getInputParamToProgram act only on a call named
 * when: they match its parameters to FIELD or INPUT parameters by value UUID and value type, and
 * return null when nothing matches. createMethodExercised builds the argument list from the call's
 * own parameters or from preceding eq/any matcher dependencies. It then attaches one
 * MethodExercised per expected return value to the copied parameter at the same index.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TransitiveCallDependencyInputParameterExtractor implements DependencyInputParameterExtractor {

    private final TransitiveCallDependency transitiveCallDependency;

    @Override
    public void extractInputParameters(List<InputParameter> fieldInputParameters, List<InputParameter> inputParameterList,
                                       InputParameterExtractorInfo inputParameterExtractorInfo) {


    }

    /**
     * Entry i of returnValueForProgramList is paired with entry i of
     * copiedInputParamMethodVariableList, so the second list must be at least as long or
     * IndexOutOfBoundsException is thrown. An empty return list programs nothing.
     */
    public void createMethodExercised(List<Value> returnValueForProgramList, InputParameterExtractorInfo inputParameterExtractorInfo,
                                      List<Dependency> argDependencies, List<InputParameter> copiedInputParamMethodVariableList) {
        List<MethodParameterExercised> parameterExercisedList = new ArrayList<>();
        returnValueForProgramList.forEach(inputParameterExtractorInfo::fillUuidIfNull);

        MethodCallInfo methodCallInfo = transitiveCallDependency.getMethod();
        // With no matcher dependencies, the call's recorded parameter values become the arguments,
        // each first passed through handleIxnevioTypeTHIS.
        if (argDependencies.isEmpty()) {
            methodCallInfo.getParameters().forEach(param -> {
                DependencyInputParameterUtil.handleIxnevioTypeTHIS(param);
                MethodParameterExercised mpe = new MethodParameterExercised(inputParameterExtractorInfo.fillUuidIfNull(param.getValue()));
                parameterExercisedList.add(mpe);
            });
        } else {
            argDependencies.forEach(dependency -> {
                // Each dependency adds exactly one argument, and anything other than a static eq
                // or any call becomes a bare ANY value.
                var value = new Value(IxnevioType.ANY);
                if (dependency instanceof StaticCallDependency scd) {
                    String methodName = scd.getMethod().getName();
                    switch (methodName) {
                        // eq(x) contributes x itself, the first argument recorded on the matcher
                        // call.
                        case "eq" -> value = scd.getMethod().getParameters().get(0).getValue();
                        case "any" -> {
                            // any() yields an ANY value carrying the matcher's expected type and
                            // generic type, with a UUID passed through
                            // UuidGenerator.addSuffixAnyToUuid.
                            String valueType = scd.getValueExpectedToBeReturned().getValueType();
                            String uuid = UuidGenerator.addSuffixAnyToUuid(scd.getValueExpectedToBeReturned().getUuid());
                            String genericValueType = scd.getValueExpectedToBeReturned().getGenericValueType();
                            value = new Value(IxnevioType.ANY, null, valueType, genericValueType, uuid, false);
                        }
                    }
                }
                parameterExercisedList.add(new MethodParameterExercised(inputParameterExtractorInfo.fillUuidIfNull(value)));
            });
        }

        // Every MethodExercised built here gets the same argument list instance and the call's
        // declared exceptions. For example, two return values and three copied parameters program
        // only the first two parameters.
        IntStream.range(0, returnValueForProgramList.size())
                .forEach(i -> {
                    var returnValueForProgram = returnValueForProgramList.get(i);
                    var inputParameter = copiedInputParamMethodVariableList.get(i);
                    // The value stored is the result of handleForThenThrow, not the original
                    // return value.
                    returnValueForProgram = DependencyExtractorsUtil.handleForThenThrow(returnValueForProgram);

                    MethodExercised methodExercised = new MethodExercised(
                            methodCallInfo.getName(), parameterExercisedList, methodCallInfo.getThrowsExceptions(), returnValueForProgram);
                    inputParameter.setMethodExercised(methodExercised);
                });


    }


    /**
     * Keys are the UUIDs of when's parameter values, so two parameters sharing a UUID make
     * Collectors.toMap throw IllegalStateException.
     */
    public InputParameter getFieldToProgram(List<InputParameter> fieldInputParameters) {
        MethodCallInfo method = transitiveCallDependency.getMethod();
        if (method.getName().equals("when")) {
            Map<String, ParameterInfo> parametersVariableNames = method.getParameters()
                    .stream().collect(Collectors.toMap(it -> it.getValue().getUuid(), it -> it));

            List<InputParameter> fields = fieldInputParameters.stream()
                    .filter(it -> it.getType().equals(InputParameterType.FIELD) && it.getValue() != null).toList();
            // The first FIELD whose UUID is a key and whose value type matches (two null types
            // count as equal) wins, so list order decides between candidates.
            for (var field : fields) {
                ParameterInfo parameterInfo = parametersVariableNames.get(field.getValue().getUuid());
                if (parameterInfo != null && Objects.equals(parameterInfo.getValue().getValueType(), field.getValue().getValueType())) {
                    // A field that already holds a MethodExercised is returned as a copy, so
                    // programming it again does not overwrite the existing entry.
                    return field.getMethodExercised() == null ? field : field.copy();
                }
            }

        }
        return null;
    }

    /**
     * Matches INPUT parameters the same way as getFieldToProgram, but never returns the match
     * itself. It builds a new LOCAL_VARIABLE parameter from the match, using a copy of its value.
     */
    public InputParameter getInputParamToProgram(List<InputParameter> inputParameterList,
                                                 InputParameterExtractorInfo inputParameterExtractorInfo) {
        MethodCallInfo method = transitiveCallDependency.getMethod();
        if (method.getName().equals("when")) {
            Map<String, ParameterInfo> parametersVariableNames = method.getParameters()
                    .stream().collect(Collectors.toMap(it -> it.getValue().getUuid(), it -> it));

            List<InputParameter> fields = inputParameterList.stream()
                    .filter(it -> it.getType().equals(InputParameterType.INPUT) && it.getValue() != null).toList();
            for (var field : fields) {

                ParameterInfo parameterInfo = parametersVariableNames.get(field.getValue().getUuid());
                if (parameterInfo != null && Objects.equals(parameterInfo.getValue().getValueType(), field.getValue().getValueType())) {
                    Value copy = field.getValue() != null ? field.getValue().copy() : null;
                    return new InputParameter(
                            InputParameterType.LOCAL_VARIABLE,
                            field.getName(),
                            field.getMethodExercised(),
                            field.getIdsTryCatchBlockSurrounding(),
                            inputParameterExtractorInfo.fillUuidIfNull(copy),
                            field.getValueUuid(),
                            field.getFieldAccess()
                    );
                }
            }

            // When no INPUT parameter matches, the when argument may instead be a variable created
            // within the test code.
            return handlingForLocalVariableInstantiatedWithinTestCode(parametersVariableNames, inputParameterExtractorInfo);
        }
        return null;
    }

    /**
     * Applies only when when has exactly one parameter whose variable name is not "target", and
     * returns null otherwise. The result is a LOCAL_VARIABLE with no MethodExercised, try-catch
     * ids or field access.
     */
    private InputParameter handlingForLocalVariableInstantiatedWithinTestCode(Map<String, ParameterInfo> parametersVariableNames,
                                                                              InputParameterExtractorInfo inputParameterExtractorInfo) {
        if (parametersVariableNames.size() == 1) {
            final var entry = parametersVariableNames.entrySet().iterator().next();
            if (!"target".equals(entry.getValue().getVariableName())) {
                var paramInfo = entry.getValue();
                var value = paramInfo.getValue();
                value = inputParameterExtractorInfo.fillUuidIfNull(value.copy());
                return new InputParameter(
                        InputParameterType.LOCAL_VARIABLE,
                        paramInfo.getVariableName(),
                        null,
                        null,
                        value,
                        value.getUuid(),
                        null
                );
            }
        }
        return null;
    }


}
