package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.common.util.UnknownObjectContentUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContentExtraInfo;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.smt.z3.expression.CreateExpressionForStaticCallResult;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Helpers that decide whether a call on a tracked value can be answered from recorded properties
 * (POJO getters and setters, builder chains) instead of being modelled as a real call. Also holds
 * helpers that turn chains of static or concrete method returns into unknown values.
 */
@UtilityClass
public class MethodCallInstructionUtil {
    /**
     * treat the method call to an object value
     *
     * @return true if the method call was treated, so do not need a call
     * otherwise return false and we need a call to the method
     */
    public static boolean treatMethodCallToObject(MethodPathBuilderContext methodPathBuilderContext,
                                                  MethodCallInstruction methodCallInstruction, String methodName,
                                                  Value localVariableValue, Value valueExpectedToBeReturned) {
        //so it is only object means it can be a POJO
        //if value was already handled somehow then check if it is a POJO
        //if so, expect that methodName will want to return the POJO field
        //if it is a getter then we know what field name it is about
        //it can be also a setter! so we should check if it is not a setter but a getter function
        //TODO:types: handle for x.class case!!
        //TODO:types: if class prop exists then we must return class value!
        //TODO:types: put propertyName like uuid but in another map

        //TODO:this can be also a builder pattern, and if it will have also other functions, like build
        //the main reason handle here is because of the builder pattern

        if (localVariableValue.getUuid() != null && methodPathBuilderContext.getTestCasePathContext().getTryCatchBlockVisiting() == null) {
            // Calling a method on the value means it was dereferenced, so its uuid is recorded as
            // not null. This is skipped while a try/catch block is being visited.
            methodPathBuilderContext.addUuidNotNull(localVariableValue.getUuid());
        }
        // JDK types other than Throwables, and values produced by static or value method returns,
        // are always left to a real call.
        Content suggestedContent = localVariableValue.getSuggestedContent();
        //if method return from static call no need to treat it here
        if ((localVariableValue.getValueType().startsWith("java.") && !TypeUtil.isThrowable(localVariableValue.getValueType()))
                || suggestedContent instanceof StaticMethodReturnContent
                || suggestedContent instanceof MethodReturnContentFromValue) {
            return false;
        }

        //TODO:types: check if the class (maybe class value) is a POJO or not
        //if type not pojo then we want true! but maybe a PAIR ...
        if ("getClass".equals(methodName) && methodCallInstruction.getParameters().isEmpty()) {
            // getClass() with no arguments is never answered from properties.
            return false;
        }
        //TODO:how much we want to treat array calls?
        // like arr.length, arr[0]
        if (TypeUtil.isArray(localVariableValue.getValueType())) {
            return false;
        }


        Map<String, Value> propertiesMap;
        List<ParameterExercised> parameterExercisedList;
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(localVariableValue.getValueType());


        UnknownObjectContent unknownObjectContent = null;
        //we already have suggested value
        if (suggestedContent instanceof NewInstanceContent newInstanceContent) {
            propertiesMap = newInstanceContent.getPropertiesMap();
            parameterExercisedList = newInstanceContent.getParameters();
        } else {
            // Any other content kind, such as collections, cannot be answered from properties.
            if (suggestedContent != null && !(suggestedContent instanceof UnknownObjectContent)) {
                return false;
            }
            if (suggestedContent == null) {
                unknownObjectContent = handleSuggestedContentNull(localVariableValue);
            } else {
                unknownObjectContent = (UnknownObjectContent) suggestedContent;

                //TODO: найти лучшее место для этого
                //has builder
                if (!(unknownObjectContent.isOnlyPojoFunctions() || unknownObjectContent.isBuilderPattern())) {
                    return false;
                }
                if (unknownObjectContent.isBuilderPattern()) {
                    return handleBuilderPatternCase(methodPathBuilderContext, methodCallInstruction,
                            localVariableValue, unknownObjectContent, valueExpectedToBeReturned);
                }
            }

            propertiesMap = unknownObjectContent.getPropertiesMap();
            parameterExercisedList = new ArrayList<>();
        }


        //TODO: if not setter or getter can check for non pojo functions if exists then keep the properties map? that can be ok!
        //lets treat misc cases!

        return handleMiscCases(unknownObjectContent, classWrapper, methodName, propertiesMap, methodPathBuilderContext,
                methodCallInstruction, parameterExercisedList, localVariableValue);
    }

    /**
     * Returns true only when a getter or setter was resolved and the value is not of UNKNOWN type.
     * On an unknown object, any non-accessor call drops POJO-only mode and clears the recorded
     * properties, so later getters cannot answer from them.
     */
    private static boolean handleMiscCases(UnknownObjectContent unknownObjectContent, ClassWrapper classWrapper,
                                           String methodName, Map<String, Value> propertiesMap,
                                           MethodPathBuilderContext methodPathBuilderContext,
                                           MethodCallInstruction methodCallInstruction,
                                           List<ParameterExercised> parameterExercisedList, Value localVariableValue) {

        boolean isUnknownType = unknownObjectContent != null;

        if (!classWrapper.isGetterOrSetter(methodName, true)) {
            if (isUnknownType) {
                unknownObjectContent.setOnlyPojoFunctions(false);
                unknownObjectContent.getPropertiesMap().clear();
            }
            return false;
        }

        String fieldName = classWrapper.getFieldName(methodName, true);

        // An accessor name that maps to no field is passed to a real call without changing state.
        if (fieldName == null) {
            return false;
        }

        boolean treated;
        if (classWrapper.isGetter(methodName, true)) {
            treated = treatGetterMethod(methodCallInstruction, propertiesMap, parameterExercisedList, fieldName);
        } else {
            treated = treatSetterMethod(methodPathBuilderContext, methodCallInstruction, propertiesMap,
                    fieldName, unknownObjectContent, localVariableValue);
        }

        // For an UNKNOWN value, the getter or setter result stays recorded, but the value is
        // flagged updated and false is returned, so the call is still made.
        if (localVariableValue.getIxnevioType() == IxnevioType.UNKNOWN) {
            localVariableValue.valueUpdated();
            return false;
        }
        return treated;
    }

    /**
     * The first call on a value with no content attaches a fresh UnknownObjectContent for its type
     * and flags the value as updated.
     */
    private static UnknownObjectContent handleSuggestedContentNull(Value localVariableValue) {
        UnknownObjectContent unknownObjectContent = new UnknownObjectContent(localVariableValue.getValueType(),
                null, true, false);
        localVariableValue.setSuggestedContent(unknownObjectContent);
        localVariableValue.valueUpdated();
        return unknownObjectContent;
    }

    //determine if this method treat a setter or a getter
    //for setter we want that it will always return UnknowObjectValue
    //for getter we want to return field content propertily if exists

    //it can be POJO or not!
    //SO we only support POJO if we have the values
    //values can be determined from NewInstanceValue or from setters

    //TODO: enum values! for them we will have a list of EnumValues!!
    //TODO: special data structures

    //TODO: maybe identityHashCode, wait, etc cannot treat
    //better oriented to equals, hashcode etc. Return according to them


    //TODO: maybe later add map getOrDefault
    //TODO: later add putIfAbsent etc... , validate

    /**
     * this can be only an active functional object like setter getter ...
     * so create the object if not exists
     */
    public static void handleUnknownSpecialCase(String methodName, Value localVariableValue,
                                                Value valueExpectedToBeReturned, UuidGenerator uuidGenerator) {
        // Only acts while the object is still treated as POJO-only. A non-accessor call, or an
        // accessor with no matching field, ends that mode and clears the properties.
        if (localVariableValue.getSuggestedContent() instanceof UnknownObjectContent unknownObjectContent
                && unknownObjectContent.isOnlyPojoFunctions()) {
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(localVariableValue.getValueType());
            if (!classWrapper.isGetterOrSetter(methodName, true)) {
                unknownObjectContent.setOnlyPojoFunctions(false);
                unknownObjectContent.getPropertiesMap().clear();
                return;
            }

            String fieldName = classWrapper.getFieldName(methodName, true);
            if (fieldName == null) {
                unknownObjectContent.setOnlyPojoFunctions(false);
                unknownObjectContent.getPropertiesMap().clear();
                return;
            }
            // A void return, as from a setter, records nothing here.
            if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.VOID) {
                return;
            }
            // A repeated getter copies the value recorded for the field, so every read of one
            // field yields the same value.
            if (unknownObjectContent.getPropertiesMap().containsKey(fieldName)) {
                Value value = unknownObjectContent.getPropertiesMap().get(fieldName);
                valueExpectedToBeReturned.copyWithCopySuggestedListener(value);
            } else {
                String uuid = valueExpectedToBeReturned.getUuid();
                // On the first read, the returned value's uuid is replaced by one keyed on the
                // field name and the old one is kept as original. A uuid that already starts with
                // the field name is left as is.
                if (uuid != null && !uuid.startsWith(fieldName)) {
                    String newUuid = uuidGenerator.generateWithKey(fieldName);
                    valueExpectedToBeReturned.setOriginalUuid(uuid);
                    valueExpectedToBeReturned.setUuid(newUuid);
                    valueExpectedToBeReturned.valueUpdated();
                }
                unknownObjectContent.getPropertiesMap().put(fieldName, valueExpectedToBeReturned);
            }
        }
    }

    /**
     * Accepts three builder call shapes. The first is a one-argument call returning the builder
     * type whose name matches a field the argument fits. The second is a no-argument build(). The
     * third is a singular adder for a plural collection field. On success the returned value
     * shares this content, so the chain keeps filling one properties map. Otherwise the Z3 context
     * is marked as unable to create an expression.
     */
    private static boolean handleBuilderPatternCase(MethodPathBuilderContext methodPathBuilderContext,
                                                    MethodCallInstruction methodCallInstruction,
                                                    Value localVariableValue, UnknownObjectContent unknownObjectContent,
                                                    Value valueExpectedToBeReturned) {
        List<MethodParameter> parameters = methodCallInstruction.getParameters();

        StackValue returnOfMethodCall = methodCallInstruction.getReturnOfMethodCall();

        String methodName = methodCallInstruction.getMethodName();

        //TODO:types: we can have two method with same name but different parameter types
        //so maybe a good idea will be to concatenate method name + parameter types


        //checked against return type of method call
        boolean successProcessing = false;
        // Compares type names exactly, so a call returning a supertype or a different builder is
        // not treated as a field setter.
        if (Objects.equals(localVariableValue.getValueType(), returnOfMethodCall.getClassType()) && parameters.size() == 1) {
            UnknownObjectContentExtraInfo unknownObjectContentExtraInfo =
                    UnknownObjectContentUtil.getExtraInfo(unknownObjectContent);

            MethodParameter methodParameter = parameters.get(0);
            FieldProperties fieldProperties = unknownObjectContentExtraInfo.getAllFields().get(methodName);
            // The argument's type must be the field's type or a subclass of it.
            if (fieldProperties != null && ClassUtil.isSecondClassInheritsFromFirstOrSame(
                    fieldProperties.getValueType(), methodParameter.getParserStackValue().getClassType())) {
                //treat as object is builder pattern
                Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
                // Keyed by the method name, which equals the field name here.
                propertiesMap.put(methodName, methodParameter.getParserStackValue().getRealValue());
                successProcessing = true;
            }
        }

        //if it is return type of the builder object
        if (!successProcessing && "build".equals(methodCallInstruction.getMethodName()) && parameters.isEmpty()) {
            successProcessing = true;
        }

        //could be eg:
        /**
         * <code>
         *     ArrayList<Object> objects = new ArrayList<>();
         *     for (int i = 0; i < 10; i++) {
         *         objects.add(new Object());
         *     }
         *
         *     return Result.builder()
         *             .objects(objects)
         *             .build();
         * }
         * </code>
         */

        if (!successProcessing && checkAndHandleSingularPattern(methodName, parameters, unknownObjectContent, methodPathBuilderContext)) {
            successProcessing = true;
        }

        if (successProcessing) {
            valueExpectedToBeReturned.setSuggestedContent(unknownObjectContent);
            returnOfMethodCall.setRealValue(valueExpectedToBeReturned);
            return true;
        } else {
            methodPathBuilderContext.getZ3ContextManager().
                    markCouldNotCreateSomeExpressionCreator(
                            ExpressionCreatorFailureReasons.METHOD_CALL_BUILDER_FUNCTION_NOT_ATTRIBUTE
                    );
            return false;
        }
    }

    /**
     * Matches an adder whose name plus "s" names a collection field, e.g. object(o) filling
     * objects. Type checks compare type names exactly, so a subtype argument is not accepted.
     */
    private static boolean checkAndHandleSingularPattern(String methodName, List<MethodParameter> parameters,
                                                         UnknownObjectContent unknownObjectContent,
                                                         MethodPathBuilderContext methodPathBuilderContext) {
        UnknownObjectContentExtraInfo unknownObjectContentExtraInfo =
                UnknownObjectContentUtil.getExtraInfo(unknownObjectContent);
        Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();

        String methodNameForCollection = methodName + "s";

        //check if results is object and have a field with name methodName + "s"
        FieldProperties fieldProperties = unknownObjectContentExtraInfo.getAllFields().get(methodNameForCollection);
        if (fieldProperties == null || !TypeUtil.isCollection(fieldProperties.getValueType())) {
            return false;
        }
        // Map fields need exactly two arguments whose types equal the map's key and value
        // generics. The pair is stored as one PAIR value.
        if (TypeUtil.isMap(fieldProperties.getValueType()) && parameters.size() == 2 && parameters.get(0).getParserStackValue() != null &&
                parameters.get(1).getParserStackValue() != null) {
            //check if the map is of the same type as the parameters
            ImmutablePair<String, String> genericTypePair = ClassUtil.extractMapKeyValuePairFromGenericValue(fieldProperties.getGenericType());
            // A map field whose generic type yields no key/value pair is not handled.
            if (genericTypePair == null) {
                return false;
            }

            if (Objects.equals(parameters.get(0).getType(), genericTypePair.getLeft())
                    && Objects.equals(parameters.get(1).getType(), genericTypePair.getRight())) {
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(
                                new PairContent(
                                        parameters.get(0).getParserStackValue().getRealValue(),
                                        parameters.get(1).getParserStackValue().getRealValue()
                                )
                        )
                        .build();
                addValueToCollection(methodPathBuilderContext, propertiesMap, methodNameForCollection, fieldProperties, pairValue);
                return true;
            }
        } else if (!TypeUtil.isMap(fieldProperties.getValueType()) && parameters.size() == 1 &&
                parameters.get(0).getParserStackValue() != null &&
                Objects.equals(parameters.get(0).getType(), fieldProperties.getGenericType())) {

            //if the same type can be added to the collection
            addValueToCollection(methodPathBuilderContext, propertiesMap, methodNameForCollection,
                    fieldProperties, parameters.get(0).getParserStackValue().getRealValue());
            return true;
        }

        return false;
    }

    //add value to collection or map
    private static void addValueToCollection(MethodPathBuilderContext methodPathBuilderContext, Map<String, Value> propertiesMap,
                                             String methodNameForCollection, FieldProperties fieldProperties, Value valueToAdd) {
        Value collectionValue;
        if (propertiesMap.containsKey(methodNameForCollection)) {
            collectionValue = propertiesMap.get(methodNameForCollection);
        } else {
            collectionValue = methodPathBuilderContext.getValueCreator()
                    .createValueFromTypeAndGenericType(fieldProperties.getValueType(), fieldProperties.getGenericType());
            propertiesMap.put(methodNameForCollection, collectionValue);
        }

        // An existing suggested content must be a CollectionContent, because of the cast below.
        if (collectionValue.getSuggestedContent() == null) {
            collectionValue.setSuggestedContent(new CollectionContent(new ArrayList<>()));
        }
        List<Value> values = ((CollectionContent) collectionValue.getSuggestedContent()).getValues();
        values.add(valueToAdd);
    }


    /**
     * Expects at least one parameter. A missing real value is replaced by a fresh value of the
     * parameter's type.
     */
    private static boolean treatSetterMethod(MethodPathBuilderContext methodPathBuilderContext,
                                             MethodCallInstruction methodCallInstruction,
                                             Map<String, Value> propertiesMap, String fieldName,
                                             UnknownObjectContent unknownObjectContent, Value localVariableValue) {
        //if the value only function and it has void then it means that the object variable can have
        //is presented by propertiesMap
        StackValue parserStack = methodCallInstruction.getParameters().get(0).getParserStackValue();

        Value realValue = parserStack.getRealValue();

        if (realValue == null) {
            realValue = methodPathBuilderContext.getValueCreator()
                    .createNewValue(parserStack.getClassType(), parserStack.getGenericType());
        }
        //TODO:TEST IT

        //this will be in the case of STUB object or involve some recursion
        if (propertiesMap.containsKey(fieldName) && unknownObjectContent != null) {
            unknownObjectContent.setOnlyPojoFunctions(false);
            unknownObjectContent.getPropertiesMap().clear();
            return false;
        }

        //check if the value is not the same as the a field value of the value
        List<Value> values = realValue.getAllValues();
        // A value whose nested values include the object itself is not stored as its field.
        if (values.contains(localVariableValue)) {
            if (unknownObjectContent != null) {
                unknownObjectContent.setOnlyPojoFunctions(false);
                unknownObjectContent.getPropertiesMap().clear();
            }
            return false;
        }

        propertiesMap.put(fieldName, realValue);
        return true;
    }

    /**
     * Looks up the recorded property first, then a constructor parameter of the same name; unnamed
     * parameters never match. For unknown objects the parameter list is empty, so only properties
     * apply.
     */
    private static boolean treatGetterMethod(MethodCallInstruction methodCallInstruction,
                                             Map<String, Value> propertiesMap,
                                             List<ParameterExercised> parameterExercisedList, String fieldName) {
        //TODO:types: if here field cannot be found -> then we either delibarately use the value as object
        //or one of the calls have some issues with the values
        Value valueToReturn = propertiesMap.get(fieldName);
        ParameterExercised parameterExercised = parameterExercisedList.stream()
                .filter(p -> {
                    if (p.getName() == null) {
                        return false;
                    }
                    return fieldName.equals(p.getName());
                }).findFirst().orElse(null);

        if (valueToReturn == null && parameterExercised != null) {
            valueToReturn = parameterExercised.getValue();
        }

        if (valueToReturn != null) {
            methodCallInstruction.getReturnOfMethodCall().setRealValue(valueToReturn);
            return true;
        }

        return false;
    }

    /**
     * Gives unknown-type arguments that have no content an UnknownObjectContent, so later accessor
     * calls on them can be tracked.
     */
    public static void includeUnknownContentForParameters(List<MethodParameter> parameters) {
        //if unknown and can be only POJO
        parameters.forEach(methodParameter -> {
            Value realValue = methodParameter.getParserStackValue().getRealValue();
            if (realValue != null && realValue.getIxnevioType() == IxnevioType.UNKNOWN &&
                    realValue.getSuggestedContent() == null) {
                realValue.setSuggestedContent(new UnknownObjectContent(realValue.getValueType(), null, true, false));
                realValue.valueUpdated();
            }
        });

    }

    /**
     * Walks back through method-return contents, turning each concrete step UNKNOWN and moving to
     * its receiver. It stops after mocking a static return, at a receiver built by a constructor,
     * or at any other content. For c = b.h(), b = a.g(), a = S.f(), starting at c makes c and b
     * UNKNOWN and then mocks a.
     */
    public static void mockCurrentAndPreviousConcreteAndStaticCalls(Value realValue, Value valueExpectedToBeReturned) {
        //if static method return content, then i can change it to UnknownObject and add additional case
        Content content = realValue.getSuggestedContent();
        while (content != null) {
            if (content instanceof StaticMethodReturnContent staticMethodReturnContent) {
                mockCurrentAndPreviousStaticCall(realValue, staticMethodReturnContent, valueExpectedToBeReturned);
                break;
            } else if (content instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
                if (methodReturnContentFromValue.getLocalVariableValue().getSuggestedContent() instanceof NewInstanceContent) {
                    break;
                }
                realValue = mockCurrentAndPreviousConcreteCall(realValue, methodReturnContentFromValue);
            } else {
                break;
            }
            content = realValue.getSuggestedContent();
        }
    }

    /**
     * Same walk as above without changing anything. Returns true only if the chain reaches a
     * static return whose result creator allows mocking.
     */
    public static boolean isContentStartedWithStaticMethodReturnContent(Value realValue) {
        //if it has static method return content, then i can change it to UnknownObject and add additional case
        Content content = realValue.getSuggestedContent();
        while (content != null) {
            if (content instanceof StaticMethodReturnContent staticMethodReturnContent &&
                    (staticMethodReturnContent.getCreateExpressionForStaticCallResult() != null
                            && staticMethodReturnContent.getCreateExpressionForStaticCallResult().isCanMockStaticMethod())) {
                return true;
            } else if (content instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
                if (methodReturnContentFromValue.getLocalVariableValue().getSuggestedContent() instanceof NewInstanceContent) {
                    break;
                }
                content = methodReturnContentFromValue.getLocalVariableValue().getSuggestedContent();
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Turns the value into an UNKNOWN with no content. An OBJECT expected return also becomes
     * UNKNOWN, and the static call's result expression is changed.
     */
    private static void mockCurrentAndPreviousStaticCall(Value realValue, StaticMethodReturnContent staticMethodReturnContent,
                                                         Value valueExpectedToBeReturned) {
        realValue.setIxnevioType(IxnevioType.UNKNOWN);
        realValue.setSuggestedContent(null);
        realValue.setContent(null);
        realValue.valueUpdated();

        if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.OBJECT) {
            valueExpectedToBeReturned.setIxnevioType(IxnevioType.UNKNOWN);
            valueExpectedToBeReturned.valueUpdated();
        }

        //every static creates an expression for its result
        //TODO: change to some special type that mocks the expression
        CreateExpressionForStaticCallResult createExpressionForStaticCallResult =
                staticMethodReturnContent.getCreateExpressionForStaticCallResult();

        if (createExpressionForStaticCallResult != null) {
            createExpressionForStaticCallResult.changeResult(false);
        }
    }

    /**
     * Returns the receiver of the call so the walk continues from it.
     */
    private static Value mockCurrentAndPreviousConcreteCall(Value realValue, MethodReturnContentFromValue methodReturnContentFromValue) {
        realValue.setIxnevioType(IxnevioType.UNKNOWN);
        realValue.setSuggestedContent(null);
        realValue.valueUpdated();
        return methodReturnContentFromValue.getLocalVariableValue();
    }
}
