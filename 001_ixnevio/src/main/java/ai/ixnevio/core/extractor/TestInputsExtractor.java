/*
 * Converts a parsed class model's execution paths into TestInputParameters. Every path of every
 * method that is not flagged unimportant becomes a PathInputParameters. Its parameter list joins,
 * in fixed order, the receiver (constructor or factory), the call arguments, inputs derived from
 * each instruction's dependencies, the expected result, and the changed-state and changed-field
 * verifications. Paths are grouped under a MethodInfo built from the method info and its
 * instruction fingerprint. Each value goes through copy() and then through the shared
 * ValueUuidFiller, which gives any value without a uuid a generated one.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathFailureReason;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.DisabledStatusUpdatedBy;
import ai.ixnevio.core.parser.model.FieldChanged;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.Prover;
import ai.ixnevio.core.parser.model.SolverResult;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalMemberVariableAccessDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.ObjectCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.assertj.core.util.VisibleForTesting;

public class TestInputsExtractor {
    /**
     * There is one filler per extractor. Its counter never resets, so generated uuids keep
     * increasing across extract calls on the same instance. Its recalculating flag also persists
     * once it has been set.
     */
    @VisibleForTesting
    ValueUuidFiller uuidFiller = new ValueUuidFiller();

    public TestInputParameters extract(ClassModel model) {
        List<MethodInputParameters> methods = this.extractPathInputParameters(model);
        return new TestInputParameters(new TargetClass(model.getFullClassName()), methods);
    }

    /**
     * Switches the prefix of generated uuids for this and every later call on this instance,
     * because the flag is never reset here.
     */
    public TestInputParameters extract(ClassModel model, boolean recalculating) {
        uuidFiller.setRecalculating(recalculating);

        return extract(model);
    }

    /**
     * groupingBy collects into a HashMap keyed by MethodInfo. Paths merge into one
     * MethodInputParameters only when their keys are equal, and the order of the resulting entries
     * follows hash order rather than path order.
     */
    List<MethodInputParameters> extractPathInputParameters(ClassModel model) {
        return model.getMethods()
                .stream()
                .map(method ->
                        method.getPaths()
                                .stream()
                                .filter(p -> !p.isUnimportant())
                                .map(path -> {
                                    // Static methods get no receiver parameter; instance methods
                                    // get exactly one, named "constructor".
                                    List<InputParameter> constructorParameters = new ArrayList<>();
                                    if (!method.isStaticMethod()) {
                                        // The receiver is matched by comparing each constructor's
                                        // signature with the path's constructor signature. When
                                        // nothing matches, pathConstructor is null and the type
                                        // falls back to CONSTRUCTOR.
                                        MethodCallInfo pathConstructor = model.getConstructors()
                                                .stream()
                                                .filter(i -> i.getSignature().equals(path.getConstructorSignature()))
                                                .findFirst()
                                                .orElse(null);
                                        InputParameterType type = TestInputsExtractorUtil.getInputParameterTypeForConstructor(pathConstructor, model.getFullClassName());
                                        constructorParameters.add(new InputParameter(type, "constructor", null, List.of(), uuidFiller.fillUuidIfNull(path.getTargetObject().getValue().copy()), null, null));
                                    }
                                    List<InputParameter> inputsParameters = path.getParameters()
                                            .stream()
                                            .map(param -> new InputParameter(InputParameterType.INPUT, param.getName(), null, List.of(), uuidFiller.fillUuidIfNull(param.getValue().copy()), null, null))
                                            .collect(Collectors.toCollection(ArrayList::new));
                                    List<PathInstruction> instructions = path.getPathInstructions();
                                    // Inputs from all instructions are flattened in instruction
                                    // order; a null result from the helper is dropped before
                                    // flattening.
                                    List<InputParameter> inputDependencies = instructions.stream()
                                            .map(instruction -> extractInputParametersFromDependencies(instruction.getDependencies()))
                                            .filter(Objects::nonNull)
                                            .flatMap(Collection::stream)
                                            .collect(Collectors.toCollection(ArrayList::new));
                                    // The expected result is not copied here because
                                    // makeAsNotNullInCaseIfNeeded already works on a copy. If the
                                    // copy still has no uuid, it is named "expectedResult".
                                    InputParameter resultParameter = new InputParameter(InputParameterType.RESULT, "result", null, List.of(), uuidFiller.fillUuidIfNullForResult(makeAsNotNullInCaseIfNeeded(path.getValueExpectedToBeReturned(), model.getTestType())), null, null);
                                    // Each state-verification parameter carries the uuid of its
                                    // original value, which links the final state back to the
                                    // input it started from.
                                    List<InputParameter> stateVerificationParameters = path.getChangedStates().stream().map(stateVerification -> new InputParameter(InputParameterType.STATE_VERIFICATION_PARAMETER, stateVerification.getParameterName(), null, List.of(), uuidFiller.fillUuidIfNull(stateVerification.getFinalStateValue().copy()), stateVerification.getOriginalValueUuid(), null)).collect(Collectors.toCollection(ArrayList::new));
                                    // Only changed fields flagged as having a read method for
                                    // verification become parameters; other changed fields are
                                    // left out of the test inputs.
                                    List<InputParameter> stateVerificationFields = path.getFieldsChanged()
                                            .stream()
                                            .filter(FieldChanged::isHasReadMethodForVerification)
                                            .map(fieldChanged -> new InputParameter(InputParameterType.STATE_VERIFICATION_FIELD, fieldChanged.getFieldName(), null, List.of(), uuidFiller.fillUuidIfNull(fieldChanged.getFinalStateValue().copy()), null, null))
                                            .collect(Collectors.toCollection(ArrayList::new));
                                    boolean problemWasSolvedByProver = false;
                                    SolverResult solverResult = path.getSolverResult();
                                    PathFailureReason failureInfo = null;
                                    boolean testNeedsToBeDisabledByDefault = false;
                                    // Without a solver result the path counts as unsolved, has no
                                    // failure info, and is not disabled.
                                    if (solverResult != null) {
                                        problemWasSolvedByProver = solverResult.isValuesSolved();
                                        if (solverResult.getFirstFailureReason() != null) {
                                            failureInfo = new PathFailureReason(solverResult.getFirstFailureReason().name(),
                                                    solverResult.getSourceCodeFirstFailureReason(),
                                                    solverResult.getLineNumberFirstFailureReason(),
                                                    solverResult.getDetailsFirstFailureReason());
                                            // A path is disabled by default only when its first
                                            // failure reason is
                                            // METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL. In that
                                            // case it is also marked as disabled by SYSTEM.
                                            testNeedsToBeDisabledByDefault = ExpressionCreatorFailureReasons.METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL == solverResult.getFirstFailureReason();
                                        }
                                    }
                                    // This second lookup goes through the signature map and only
                                    // supplies the thrown exceptions. A missing constructor, or a
                                    // null throws list, gives an empty list.
                                    MethodCallInfo constructorInfo = model.getConstructorsBySignature()
                                            .get(path.getConstructorSignature());
                                    PathInputParameters newPathInputParameters = new PathInputParameters(
                                            path.getTestPathName(),
                                            path.getConstructorSignature(),
                                            new ArrayList<>(constructorInfo == null ? List.of() : CollectionUtils.emptyIfNull(constructorInfo.getThrowsExceptions())),
                                            problemWasSolvedByProver,
                                            path.getCatchBlockExercised(),
                                            CollectionsUtil.joinLists(
                                                    constructorParameters,
                                                    inputsParameters,
                                                    inputDependencies,
                                                    List.of(resultParameter),
                                                    stateVerificationParameters,
                                                    stateVerificationFields
                                            ),
                                            testNeedsToBeDisabledByDefault,
                                            testNeedsToBeDisabledByDefault ? DisabledStatusUpdatedBy.SYSTEM : null,
                                            path.getTestPathName(),
                                            failureInfo,
                                            path.getBranches(),
                                            path.getStaticInternalMethodCalled());
                                    // The default prover is recorded only for paths whose values
                                    // the solver solved; otherwise the prover stays null.
                                    newPathInputParameters.setProver(
                                            problemWasSolvedByProver
                                            ? Prover.DEFAULT
                                            : null
                                    );
                                    return Map.entry(
                                            TestInputsExtractorUtil.createMethodInfo(
                                                    method.getInfo(),
                                                    method.getInstructionFingerprint()),
                                            newPathInputParameters
                                    );
                                })
                                .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.toList()))
                                .entrySet()
                                .stream()
                                .map(e -> new MethodInputParameters(e.getKey(), e.getValue().stream().map(Map.Entry::getValue).toList()))
                                .toList())
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Maps each dependency to zero or more input parameters and flattens them in order. Evaluated
     * internal method calls and lambda calls recurse into their inner dependencies, so nested
     * inputs surface at this level. An internal call whose instructions were not evaluated becomes
     * a single INTERNAL parameter with no receiver value. Unrecognised dependency types contribute
     * nothing.
     */
    List<InputParameter> extractInputParametersFromDependencies(List<? extends Dependency> dependencies) {
        return dependencies.stream()
                .map(d -> {
                    // A field call becomes a FIELD parameter when the field is internal. Otherwise
                    // it is treated as a LOCAL_VARIABLE, named after the field.
                    if (d instanceof FieldCallDependency f) {
                        if (f.isInternalField()) {
                            return getInputParameters(f, InputParameterType.FIELD, f.getFieldName(), true);
                        } else {
                            return getInputParameters(f, InputParameterType.LOCAL_VARIABLE, f.getFieldName(), true);
                        }
                    }
                    if (d instanceof LocalVariableCallDependency l) {
                        return getInputParameters(l, InputParameterType.LOCAL_VARIABLE, l.getVariableName(), true);
                    }
                    if (d instanceof TransitiveCallDependency e) {
                        // A transitive call has no name of its own, so its parameter name is null.
                        return getInputParameters(e, InputParameterType.LOCAL_VARIABLE, null, true);
                    }
                    if (d instanceof StaticCallDependency s) {
                        return getStaticInputParameter(s);
                    }
                    if (d instanceof InternalMethodCall i) {
                        if (i.isInstructionsWereEvaluated()) {
                            return extractInputParametersFromDependencies(i.getInternalDependencies());
                        } else {
                            return getInputParameters(i, InputParameterType.INTERNAL, "internalMethod", false);
                        }
                    }
                    if (d instanceof ExternalMemberVariableAccessDependency m) {
                        return getFieldAccessInputParameters(m, m.getFieldName());
                    }
                    if (d instanceof LambdaCall l) {
                        return extractInputParametersFromDependencies(l.getInternalDependencies());
                    }
                    return new ArrayList<InputParameter>();
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Replaces a value with an opaque NOT_NULL value when any of three conditions holds. First,
     * its type is one that must be widened to any. Second, its suggested content holds a private
     * inner class. Third, in unit tests only, any nested value is an OBJECT needing an explicit
     * cast whose suggested content comes from a method return. The content is cleared and the
     * value fixed. A uuid of "abc" becomes "abcNotNull", while a null uuid stays null.
     */
    Value makeAsNotNullInCaseIfNeeded(Value value, TestType testType) {
        Value copy = value.copy();
        boolean ixnevioTypeToChangeParameterToAny = IxnevioType.isIxnevioTypeToChangeParameterToAny(copy.getIxnevioType());
        //There is a risk what if InnerClass provided has some generic requirement?
        boolean contentHasPrivateInnerClass = copy.getSuggestedContent() != null && copy.getSuggestedContent().hasSomePrivateInnerClassInside();
        // For any test type other than UNIT_TEST, this check is skipped and never forces NOT_NULL.
        boolean hasSomeValueWithExplicitCastNeeded = testType == TestType.UNIT_TEST && copy.getAllValuesFromContentAndSuggestedContent().stream()
                .anyMatch(v -> v.getIxnevioType() == IxnevioType.OBJECT
                            && v.isExplicitCastNeeded()
                            && ( v.getSuggestedContent() instanceof MethodReturnContentFromValue
                                || v.getSuggestedContent() instanceof StaticMethodReturnContent
                                ));
        if (ixnevioTypeToChangeParameterToAny || contentHasPrivateInnerClass || hasSomeValueWithExplicitCastNeeded) {
            copy.setIxnevioType(IxnevioType.NOT_NULL);
            copy.setContent(null);
            copy.setSuggestedContent(null);
            copy.setFixed(true);
            copy.setUuid(copy.getUuid() == null ? null : copy.getUuid() + "NotNull");
        }
        return copy;
    }

    /**
     * Produces a single FIELD_ACCESS parameter that wraps the member value returned. The instance
     * value may be null, and the filler passes null through. Unlike the call-based parameters, the
     * try-catch ids here are null rather than a list.
     */
    List<InputParameter> getFieldAccessInputParameters(ExternalMemberVariableAccessDependency m, String propertyName) {
        Value instanceVariable = m.getValueOfInstanceVariable() != null ? m.getValueOfInstanceVariable().copy() : null;
        InputParameter inputParameter = new InputParameter(InputParameterType.FIELD_ACCESS, propertyName, null, null, uuidFiller.fillUuidIfNull(instanceVariable), null, new FieldAccess(m.getValueOfMemberVariableReturned()));
        return List.of(inputParameter);

    }

    /**
     * When hasValue is false, the parameter carries no value for the called object; the extractor
     * passes false only for unevaluated internal calls. The return value and the argument values
     * are always copied and given uuids.
     */
    List<InputParameter> getInputParameters(ObjectCallDependency f, InputParameterType type, String name, boolean hasValue) {
        MethodCallInfo method = f.getMethod();
        MethodExercised methodExercised = new MethodExercised(
                method.getName(),
                toParametersExercised(method.getParameters()),
                method.getThrowsExceptions(),
                uuidFiller.fillUuidIfNull(f.getValueExpectedToBeReturned().copy()));
        Value copy = hasValue ? f.getValueOfObjectBeingCalled().copy() : null;
        InputParameter parameter = new InputParameter(
                type,
                name,
                methodExercised,
                getIdsTryCatchBlocksSurrounding(f.getTryCatchBlocksSurrounding()),
                uuidFiller.fillUuidIfNull(copy),
                null, null);
        return List.of(parameter);
    }

    /**
     * Ids keep the order of the surrounding blocks; an empty input gives an empty, unmodifiable
     * list.
     */
    List<Integer> getIdsTryCatchBlocksSurrounding(List<TryCatchBlock> tryCatchBlocksSurrounding) {
        return tryCatchBlocksSurrounding.stream()
                .map(TryCatchBlock::getIdWithIdExternalInstruction)
                .toList();
    }

    List<InputParameter> getStaticInputParameter(StaticCallDependency s) {
        MethodCallInfo method = s.getMethod();
        MethodExercised methodExercised = new MethodExercised(
                method.getName(),
                toParametersExercised(method.getParameters()),
                method.getThrowsExceptions(),
                uuidFiller.fillUuidIfNull(s.getValueExpectedToBeReturned().copy()));
        // The static class value is REAL only when a creation expression exists and reports that
        // the static method can be called. Otherwise it is UNKNOWN.
        IxnevioType ixnevioType = s.getCreateExpressionForStaticCallResult() != null && s.getCreateExpressionForStaticCallResult().isCanCallStaticMethod() ? IxnevioType.REAL : IxnevioType.UNKNOWN;
        String simpleClassName = ClassUtil.extractClassName(s.getClassBeingCalled());
        // The uuid doubles as the parameter name and is built from the class rather than from the
        // counter. With a simple name Foo, it is "Foo.class" for UNKNOWN and "Foo.class.real" for
        // REAL, so every call on that class shares the same uuid.
        String uuid = ixnevioType == IxnevioType.UNKNOWN ? simpleClassName + ".class" : simpleClassName + ".class.real";
        Value value = new Value(ixnevioType, null, s.getClassBeingCalled(), null, uuid, false);
        InputParameter parameter = new InputParameter(
                InputParameterType.STATIC,
                uuid,
                methodExercised,
                getIdsTryCatchBlocksSurrounding(s.getTryCatchBlocksSurrounding()),
                value,
                null, null);
        return List.of(parameter);
    }

    /**
     * Produces one exercised parameter per declared parameter, in declaration order, each built
     * from a copied value with its uuid filled.
     */
    List<MethodParameterExercised> toParametersExercised(List<ParameterInfo> parameters) {
        List<MethodParameterExercised> parametersExercised = new ArrayList<>();
        for (var referenceParameter : parameters) {
            MethodParameterExercised parameterExercised = new MethodParameterExercised(uuidFiller.fillUuidIfNull(referenceParameter.getValue().copy()));
            parametersExercised.add(parameterExercised);
        }
        return parametersExercised;
    }

}
