/*
 * Handles a constructor call instruction by building the Value that the constructed stack variable
 * stands for. A private inner class or lambda only gets its parameters checked and a uuid
 * assigned. Otherwise, the call arguments become ParameterInfo entries, missing argument types are
 * filled from method metadata, and a new Value replaces the variable's real value. The handler
 * then branches on that value's type. Collection, input-stream and basic types get suggested
 * content, and the real constructor is called by reflection when every argument is filled. Other
 * known types go to ConstructorCallExpressionCreatorUtil. Unknown types, and the type whose test
 * class is being analysed, become OBJECT values with NewInstanceContent.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.smt.z3.expression.ConstructorCallExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MethodCallInstructionConstructorHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        MethodCallInstructionConstructor methodCallInstructionConstructor = (MethodCallInstructionConstructor) instruction;
        StackValue variable = methodCallInstructionConstructor.getVariable();
        Value valueOfStackValue = variable.getRealValue();

        //Inner Class or lambda case

        if (valueOfStackValue != null && valueOfStackValue.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA) {
            // Returns early, so no new Value is created and the variable keeps its current real
            // value.
            handleInnerClassOrLambdaCase(methodCallInstructionConstructor, methodPathBuilderContext, valueOfStackValue);
            return;
        }

        //General case

        final List<ParameterInfo> parameters = InstructionHandlerUtil.convertToListOfParameterInfo(
                methodPathBuilderContext, methodCallInstructionConstructor.getParameters(), methodPathBuilderContext.getTargetObjectValue());

        MethodMetadata methodMetadata = methodCallInstructionConstructor.getMethodMetadata();

        // Metadata types are used only when the parameter counts match; otherwise index i could
        // point to the wrong parameter.
        if (methodMetadata != null && methodMetadata.getParameters().size() == parameters.size()) {
            for (int i = 0; i < parameters.size(); i++) {
                ParameterInfo parameterInfo = parameters.get(i);
                // Only missing types are filled; a type already known is kept, and an Object type
                // from metadata is skipped.
                if (parameterInfo.getValue().getValueType() == null) {
                    String typeFromMetadata = methodMetadata.getParameters().get(i).getType();
                    if (typeFromMetadata != null && !TypeUtil.isObjectClass(typeFromMetadata)) {
                        parameterInfo.getValue().setValueType(typeFromMetadata);
                    }
                }
            }
        }

        Value valueOfVariable = methodPathBuilderContext.getValueCreator()
                .createNewValue(variable.getClassType(), variable.getGenericType());
        // Replacing the stack variable's real value lets later instructions that read this
        // variable see the newly constructed value.
        variable.setRealValue(valueOfVariable);

        // Built as an ArrayList, so the list is mutable for the content objects it is passed to.
        List<ParameterExercised> parameterExercisedList = parameters.stream()
                .map(parameterInfo -> new ParameterExercised(parameterInfo.getName(), parameterInfo.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));

        //Cases for collection, input stream and basic types

        if (valueOfVariable.getIxnevioType() != IxnevioType.UNKNOWN && !ExecutionContextHolder.get()
                .getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysedForTargetClass(valueOfVariable.getValueType())) {

            // Reaching here requires a known type that is not the type whose test class is being
            // analysed. The collection branch does not return, so it also falls through to the
            // expression creation below.
            if (valueOfVariable.getIxnevioType() == IxnevioType.COLLECTION) {
                handleCollectionCase(valueOfVariable, parameterExercisedList, methodPathBuilderContext.getClassName());
            } else if (valueOfVariable.getIxnevioType() == IxnevioType.INPUT_STREAM) {
                InputStreamContent inputStreamContent = new InputStreamContent(valueOfVariable.getValueType(), new ArrayList<>(), parameterExercisedList);
                valueOfVariable.setSuggestedContent(inputStreamContent);
                // Marks the value fixed once the stream's constructor arguments are recorded as
                // its content.
                valueOfVariable.setFixed(true);

                // The real stream is built only when every constructor argument is filled;
                // otherwise only the suggested content stays.
                if (RealMethodCallerUtil.allParametersFilledForConstructor(inputStreamContent.getParameters())) {
                    Object instanceObject = RealMethodCallerUtil.makeCallToRealConstructor(inputStreamContent.getInputStreamClass(),
                            parameterExercisedList, methodPathBuilderContext.getClassName());
                    valueOfVariable.changeObjectReturnedUsingReflection(instanceObject);
                }
                return;
            } else if (valueOfVariable.getIxnevioType() == IxnevioType.BASIC && RealMethodCallerUtil.allParametersFilledForConstructor(parameterExercisedList)) {
                // Basic types whose arguments are all filled are built for real, and the instance
                // itself becomes the suggested content.
                Object instanceObject = RealMethodCallerUtil.makeCallToRealConstructor(valueOfVariable.getValueType(),
                        parameterExercisedList, methodPathBuilderContext.getClassName());
                RegularContent regularContent = RegularContent.create(instanceObject);
                valueOfVariable.setSuggestedContent(regularContent);
                valueOfVariable.changeObjectReturnedUsingReflection(instanceObject);
                return;
            }

            // Reached by collections, by basic types with unfilled arguments, and by every other
            // known type.
            ConstructorCallExpressionCreatorUtil.createExpression(methodPathBuilderContext, methodCallInstructionConstructor.getMethodName(),
                    methodCallInstructionConstructor.getParameters(), valueOfVariable);
            return;
        }

        // Handles the remaining cases: an UNKNOWN type, or the type whose test class is being
        // analysed.
        handleUnknownCase(valueOfVariable, methodCallInstructionConstructor, parameterExercisedList, methodPathBuilderContext, variable, methodMetadata);
    }

    private void handleInnerClassOrLambdaCase(MethodCallInstructionConstructor methodCallInstructionConstructor,
                                              MethodPathBuilderContext methodPathBuilderContext, Value valueOfStackValue) {
        // Counts only parameters that have a real value that is not filled; parameters with no
        // real value do not trigger the failure mark.
        boolean anyUnfilledParam = methodCallInstructionConstructor.getParameters().stream().anyMatch(p -> {
            Value realValue = p.getParserStackValue().getRealValue();
            return realValue != null && !realValue.isFilled();
        });

        if (anyUnfilledParam) {
            methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
                    ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_CONSTRUCTION_UNFILLED_PARAMS);
        }

        // A uuid is generated only once, and only when the value type is known to build it from.
        if (valueOfStackValue.getUuid() == null && valueOfStackValue.getValueType() != null) {
            valueOfStackValue.setUuid(methodPathBuilderContext.getValueCreator().generateUuid(valueOfStackValue.getValueType()));
        }
    }

    /**
     * Records the constructor arguments as collection content with an empty element list, and
     * builds the real collection only when all arguments are filled.
     */
    private void handleCollectionCase(Value valueOfVariable, List<ParameterExercised> parameterExercisedList, String targetClassName) {
        CollectionContent collectionContent = new CollectionContent(valueOfVariable.getValueType(), parameterExercisedList,
                new ArrayList<>());
        valueOfVariable.setSuggestedContent(collectionContent);
        if (RealMethodCallerUtil.allParametersFilledForConstructor(parameterExercisedList)) {
            Object instanceObject = RealMethodCallerUtil.makeCallToRealConstructor(valueOfVariable.getValueType(),
                    parameterExercisedList, targetClassName);
            valueOfVariable.changeObjectReturnedUsingReflection(instanceObject);
        }
    }

    private void handleUnknownCase(Value valueOfVariable, MethodCallInstructionConstructor methodCallInstructionConstructor,
                                   List<ParameterExercised> parameterExercisedList, MethodPathBuilderContext methodPathBuilderContext,
                                   StackValue variable, MethodMetadata methodMetadata) {
        // Forces the type to OBJECT, so the value is treated as an object built by the target
        // code.
        valueOfVariable.setIxnevioType(IxnevioType.OBJECT);
        NewInstanceContent newInstanceContent = new NewInstanceContent(valueOfVariable.getValueType(), parameterExercisedList, null);
        newInstanceContent.setCreatedByTargetCode(true);
        // If equal content is already present in the value, the data is recursive. The failure is
        // marked with the value's uuid, the suggested content is cleared, and no instance is
        // built.
        if (valueOfVariable.isValueAlreadyInContent(newInstanceContent)) {
            methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(
                    ExpressionCreatorFailureReasons.DETECTED_VALUE_USE_RECURSIVE_DATA, valueOfVariable.getUuid());
            valueOfVariable.setSuggestedContent(null);
            return;
        } else {
            valueOfVariable.setSuggestedContent(newInstanceContent);
            valueOfVariable.setFixed(true);

            if (RealMethodCallerUtil.allParametersFilledForConstructor(newInstanceContent.getParameters())) {
                // All arguments are filled, so the real constructor is called through reflection
                // and its result is used as the value's object.
                Object instanceObject = RealMethodCallerUtil.makeCallToRealConstructor(newInstanceContent, methodPathBuilderContext.getClassName());
                valueOfVariable.changeObjectReturnedUsingReflection(instanceObject);
            } else if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(variable.getClassType(), methodPathBuilderContext.getClassName())
                    && !TypeUtil.isThrowable(variable.getClassType()) && methodMetadata != null) {
                // Runs only when the variable's class is neither the analysed class nor one of its
                // supertypes, is not a Throwable, and metadata exists. It checks by reflection
                // whether the class can be built at all.
                boolean hasAbleToCreateInstance = RealMethodCallerUtil.testConstructFunctionWithReflection(valueOfVariable.getValueType(),
                        methodMetadata, methodPathBuilderContext.getClassName());
                if (!hasAbleToCreateInstance) {
                    // The failure is tied to this instruction's source line and the value type, so
                    // the reason points to the unbuildable constructor.
                    InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext, methodCallInstructionConstructor.getLineNumber(),
                            ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_CONSTRUCTION_FAILURE, valueOfVariable.getValueType());
                }
            }
        }
    }

}
