/*
 * Handles a lambda whose internal dependencies end in a call to a statically mocked method. The
 * last internal dependency is the method under verification, and the ones before it are its
 * argument matchers. extractInputParameters only acts when an earlier mockStatic call names the
 * class of that method. handleForMockStatic then finds the later chain of then-style calls, the
 * first later when call, and a matching STATIC input parameter. For each call in that chain it
 * applies the argument matchers, copies the parameter values, derives a return value and attaches
 * a MethodExercised.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.AnyHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.AnyMapHandler;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The lambda is split once in the constructor, and every later step reads the split from the two
 * derived fields.
 */
public class LambdaCallInputParametersExtractor implements DependencyInputParameterExtractor {
    private final LambdaCall lambdaCall;
    /**
     * Null when the lambda has no internal dependencies; the instanceof checks below are then
     * false, so extraction does nothing for such a lambda.
     */
    private final Dependency dependencyForMethodUnderVerification;
    private final List<? extends Dependency> argsDependencies;

    /**
     * Splits internal dependencies by position: for [any(), anyMap(), Util.compute(..)], the
     * method under verification is Util.compute(..) and the arguments are [any(), anyMap()].
     */
    public LambdaCallInputParametersExtractor(LambdaCall lambdaCall) {
        this.lambdaCall = lambdaCall;
        if (lambdaCall.getInternalDependencies().isEmpty()) {
            dependencyForMethodUnderVerification = null;
            argsDependencies = List.of();
        } else {
            dependencyForMethodUnderVerification =
                    lambdaCall.getInternalDependencies().get(lambdaCall.getInternalDependencies().size() - 1);
            argsDependencies = lambdaCall.getInternalDependencies()
                    .subList(0, lambdaCall.getInternalDependencies().size() - 1);
        }
    }


    @Override
    public void extractInputParameters(List<InputParameter> fieldInputParameters,
                                       List<InputParameter> inputParameterList,
                                       InputParameterExtractorInfo inputParameterExtractorInfo) {

        // Searches only the entries before the current one, excluding it and the entry just before
        // it: with currentIndex 5 it scans indices 0 to 3. The current index must be at least 1,
        // or subList throws.
        Dependency dependency = inputParameterExtractorInfo.getDependenciesList()
                .subList(0, inputParameterExtractorInfo.getCurrentIndex() - 1).stream()
                .filter((d) -> {
                    // A mockStatic call matches when the generic type of its first argument equals
                    // the class called by the method under verification, so mockStatic(Util.class)
                    // pairs with Util.compute(..).
                    if (d instanceof StaticCallDependency scd && "mockStatic".equals(scd.getMethod().getName())) {
                        if (dependencyForMethodUnderVerification instanceof StaticCallDependency s) {
                            return Objects.equals(s.getClassBeingCalled(),
                                    scd.getMethod().getParameters().get(0).getValue().getGenericValueType());
                        }
                    }
                    return false;
                }).findFirst().orElse(null);
        // With no matching mockStatic earlier in the list, this lambda produces no input
        // parameters and the cursor is not moved.
        if (dependency != null) {
            // seek to the last internal dependency of the lambda call, which is the invocation
            inputParameterExtractorInfo.seekDependency(lambdaCall.getInternalDependencies().size());
            handleForMockStatic(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);

        }

    }

    private void handleForMockStatic(List<InputParameter> fieldInputParameters,
                                     List<InputParameter> inputParameterList,
                                     InputParameterExtractorInfo inputParameterExtractorInfo) {
        // Later lookups take this position as a lower bound, so they only see dependencies written
        // after the lambda.
        int index = inputParameterExtractorInfo.getDependenciesList().indexOf(lambdaCall);

        List<TransitiveCallDependency> transitiveThenCallDependencies =
                getTransitiveThenCallDependencies(inputParameterExtractorInfo, index);

        // Each then-style call in the chain programs one MethodExercised, so a chain of two
        // stubbings yields two programmed behaviours.
        transitiveThenCallDependencies.forEach(transitiveCallDependency -> {

            // The result depends only on index, so every pass through the loop finds the same when
            // call.
            Dependency mockStaticWhen = getMockStaticWhenCallDependency(inputParameterExtractorInfo, index);

            if (mockStaticWhen instanceof LocalVariableCallDependency localVariableCallDependency) {
                if (dependencyForMethodUnderVerification instanceof StaticCallDependency dependencyUnderVerification) {
                    // Picks the first STATIC input parameter whose value type equals the generic
                    // type of the value that when was called on, which ties the stub to the mocked
                    // class.
                    InputParameter inputParameter = inputParameterList.stream()
                            .filter(i -> Objects.equals(i.getType(), InputParameterType.STATIC)
                                    && Objects.equals(i.getValue().getValueType(),
                                            localVariableCallDependency.getValueOfObjectBeingCalled().getGenericValueType()))
                            .findFirst().orElse(null);

                    // Without a matching STATIC input parameter this then-style call is skipped
                    // without effect.
                    if (inputParameter != null) {
                        // process Parameter Values of dependencyForMethodUnderVerification
                        processLambdaArguments(fieldInputParameters, inputParameterList, inputParameterExtractorInfo,
                                dependencyUnderVerification);

                        // Program methodExercised with above parameterValues
                        List<MethodParameterExercised> parametersExercised =
                                getMethodParametersExercised(inputParameterExtractorInfo, dependencyUnderVerification);

                        // Computed after processLambdaArguments so that both the parameters and
                        // the return value reflect the same matcher state.
                        Value returnValue =
                                getReturnValue(inputParameterExtractorInfo, transitiveCallDependency,
                                        dependencyUnderVerification);

                        // Attaches the programmed call to the STATIC input parameter, or to a copy
                        // of it when one is already programmed.
                        programMethodExercised(inputParameterList, dependencyUnderVerification, parametersExercised,
                                returnValue, inputParameter);

                    }
                }
            }
        });
    }


    /**
     * Returns the first TransitiveCallDependency after index and the unbroken run that follows it.
     * For [lambda@2, when@3, thenReturn@4, thenReturn@5, verify@6] it returns entries 4 and 5. It
     * returns an empty list when no transitive call follows.
     */
    private List<TransitiveCallDependency> getTransitiveThenCallDependencies(InputParameterExtractorInfo inputParameterExtractorInfo,
                                                                             int index) {
        TransitiveCallDependency transitiveCallDependency = inputParameterExtractorInfo.getDependenciesList().stream()
                .filter(d -> d instanceof TransitiveCallDependency &&
                        inputParameterExtractorInfo.getDependenciesList().indexOf(d) > index)
                .map(TransitiveCallDependency.class::cast)
                .findFirst().orElse(null);
        int indexOf = inputParameterExtractorInfo.getDependenciesList().indexOf(transitiveCallDependency);
        List<TransitiveCallDependency> transitiveCallDependencies = new ArrayList<>();
        if (transitiveCallDependency == null) {
            return transitiveCallDependencies;
        }
        transitiveCallDependencies.add(transitiveCallDependency);
        for (int i = indexOf + 1; i < inputParameterExtractorInfo.getDependenciesList().size(); i++) {
            if (inputParameterExtractorInfo.getDependenciesList().get(i) instanceof TransitiveCallDependency t) {
                transitiveCallDependencies.add(t);
            } else {
                // The run stops at the first non-transitive entry, so a then-style call placed
                // after another kind of dependency is not collected.
                break;
            }
        }
        return transitiveCallDependencies;
    }


    /**
     * Returns the first local-variable call named when that follows the lambda, or null if there
     * is none.
     */
    private Dependency getMockStaticWhenCallDependency(InputParameterExtractorInfo inputParameterExtractorInfo, int index) {
        return inputParameterExtractorInfo.getDependenciesList().stream()
                .filter(d -> d instanceof LocalVariableCallDependency l &&
                        Objects.equals(l.getMethod().getName(), "when"
                        ) && inputParameterExtractorInfo.getDependenciesList().indexOf(d) > index)
                .findFirst().orElse(null);
    }

    /**
     * Only static-call arguments are handled, and i counts only those. For [any(), eq(3)], any
     * goes to AnyHandler at position 0 and eq(3) is copied into parameter 1 of the method under
     * verification.
     */
    private void processLambdaArguments(List<InputParameter> fieldInputParameters,
                                        List<InputParameter> inputParameterList,
                                        InputParameterExtractorInfo inputParameterExtractorInfo,
                                        StaticCallDependency dependencyUnderVerification) {
        int i = 0;
        for (Dependency paramDependency : argsDependencies) {
            if (paramDependency instanceof StaticCallDependency paramStaticCallDependency) {
                switch (paramStaticCallDependency.getMethod().getName()) {
                    case "any" ->
                            new AnyHandler(paramStaticCallDependency, dependencyUnderVerification).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
                    case "anyMap" -> new AnyMapHandler(paramStaticCallDependency, dependencyUnderVerification).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
                    default -> processParam(paramStaticCallDependency, dependencyUnderVerification, i);
                }
                i++;
            }
        }
    }

    /**
     * For a non-void method the return value is a copy of the first argument of the then-style
     * call, so thenReturn(42) gives 42 with a UUID filled in. For a void method it is a copy of
     * the expected return value. Either value then passes through handleForThenThrow, whose result
     * is returned.
     */
    private Value getReturnValue(InputParameterExtractorInfo inputParameterExtractorInfo,
                                 TransitiveCallDependency transitiveCallDependency,
                                 StaticCallDependency dependencyUnderVerification) {
        Value returnValue;

        if (!IxnevioType.VOID.equals(dependencyUnderVerification.getValueExpectedToBeReturned().getIxnevioType())) {
            returnValue = transitiveCallDependency.getMethod().getParameters().get(0).getValue().copy();
            inputParameterExtractorInfo.fillUuidIfNull(returnValue);
        }
        else {
            returnValue = dependencyUnderVerification.getValueExpectedToBeReturned().copy();
        }
        returnValue = DependencyExtractorsUtil.handleForThenThrow(returnValue);
        return returnValue;
    }

    /**
     * Copies every parameter value of the method under verification and fills missing UUIDs.
     * Because it runs after processLambdaArguments, the copies carry the argument content written
     * there.
     */
    private List<MethodParameterExercised> getMethodParametersExercised(InputParameterExtractorInfo inputParameterExtractorInfo,
                                                                       StaticCallDependency dependencyUnderVerification) {
        List<MethodParameterExercised> parametersExercised = new ArrayList<>();

        dependencyUnderVerification.getMethod().getParameters().stream().map(parameter -> parameter.getValue().copy()).forEach(value -> {
            inputParameterExtractorInfo.fillUuidIfNull(value);
            parametersExercised.add(new MethodParameterExercised(value));
        });
        return parametersExercised;
    }

    /**
     * The first stubbing is set on the input parameter itself. Each later one goes on a copy
     * appended to inputParameterList, so two thenReturn calls leave the original plus one copy.
     */
    private void programMethodExercised(List<InputParameter> inputParameterList,
                                        StaticCallDependency dependencyUnderVerification,
                                        List<MethodParameterExercised> parametersExercised, Value returnValue,
                                        InputParameter inputParameter) {
        MethodExercised methodExercised =
                new MethodExercised(dependencyUnderVerification.getMethod().getName(),
                        parametersExercised,
                        dependencyUnderVerification.getMethod().getThrowsExceptions(),
                        returnValue);

        if (inputParameter.getMethodExercised() == null) {
            inputParameter.setMethodExercised(methodExercised);
        } else {
            InputParameter copiedIP = inputParameter.copy();
            copiedIP.setMethodExercised(methodExercised);
            inputParameterList.add(copiedIP);
        }
    }

    /**
     * Overwrites, in place, the content of parameter i of the method under verification with a
     * copy of the content of the argument call's first parameter.
     */
    private void processParam(StaticCallDependency paramStaticCallDependency,
                              StaticCallDependency dependencyUnderVerification, int i) {
        List<ParameterInfo> parameters = paramStaticCallDependency.getMethod().getParameters();
        List<ParameterInfo> parametersUnderVerification = dependencyUnderVerification.getMethod().getParameters();

        // Nothing changes when the argument call has no parameters or its first value has null
        // content. Otherwise the method under verification must have more than i parameters, or
        // get(i) throws.
        if (CollectionUtils.isNotEmpty(parameters)) {
            ParameterInfo parameterInfo = parameters.get(0);
            ParameterInfo parameterInfoUnderVerification = parametersUnderVerification.get(i);
            if (parameterInfo.getValue().getContent() != null) {
                parameterInfoUnderVerification.getValue().setContent(parameterInfo.getValue().getContent().copy());
            }
        }
    }
}
