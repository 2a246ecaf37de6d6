package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.ImmutablePair;

@Slf4j
@RequiredArgsConstructor
public class InstructionHandlerUtil {

    private final ClassLoader classLoader;

    /**
     * Builds one ParameterInfo per parameter, in order.
     */
    public List<ParameterInfo> convertToListOfParameterInfo(ValueCreator valueCreator, List<Parameter2> parameterList) {
        return parameterList
                .stream()
                .map(
                        parameter -> {
                            StackValue stackValue = parameter.getParserStackValue();
                            Value value = stackValue.getValue();
                            if (value == null) { // if the parser stack value doesn't have a given value, we create a Value corresponding to the given type
                                final Value newValue;
                                // Branch order matters: a stack value without a class type is
                                // treated as null before the "this" and invokedynamic checks are
                                // reached.
                                if (stackValue.getClassType() == null) {
                                    newValue = valueCreator.createNullReturnValue(parameter.getType(), parameter.getGenericType());
                                } else if ("this".equals(stackValue.getReference())) {
                                    newValue = ValueCreator.createThisReturnValue(stackValue.getClassType());
                                } else if (stackValue.isInvokeDynamic()) {
                                    newValue =
                                            Value.builder()
                                                    .ixnevioType(IxnevioType.PRIVATE_INNER_CLASS)
                                                    .valueType(parameter.getType())
                                                    .genericValueType(parameter.getGenericType())
                                                    .build();
                                } else {
                                    newValue = valueCreator.createValueFromTypeAndGenericType(parameter.getType(), parameter.getGenericType());
                                }
                                // Stored back on the stack value so later reads of the same slot
                                // see this same instance. Here the ParameterInfo shares it rather
                                // than a copy.
                                stackValue.updateValue(newValue);
                                return new ParameterInfo(parameter.getName(), newValue, List.of());
                            } else {
                                // this must not be performed when we are in the declaration of a method or constructor
                                // by example, when the parameter type is Object and the value has the correct type,
                                // the type of the value is replaced by Object
                                adjustRealValueIfNecessary(parameter, stackValue, value);
                                // Adjusted in place first, so the copy carries the corrected
                                // types.
                                return new ParameterInfo(parameter.getName(), value.copyWithCopySuggestedListener(classLoader), List.of());
                            }
                        })
                .toList();
    }

    /**
     * <b>valueType</b> is the more general type between the one detected and the one inferred from a creation of an instance. <br/>
     * By example, when we have a direct call on a parameter to resolve, the direct call will be performed on the parameter and the cast performed inside
     * the method will be written into the suggested content. <br/>
     * So the real suggested type will be the cast type and not "Object" <br/>
     * --- <br/>
     * However, when the cast is performed on the parameter at the same time when the method is called, the original value is
     * used and not the one of the suggested content. <br/> So the suggested type is not used and we will try
     * to avoid replacing the general type
     *
     * @param valueType    The more general type between the one detected and the one inferred from a creation of an instance
     * @param genericValue the generic type that the current value has on call an instruction
     */
    public void adjustGenericValueType(String valueType, String genericValue, Value value) {
        //		 The inference of a generic type can sometime be a bit tricky. We have several types:
        //		  - classes types
        //		  - lists types
        //		  - map values
        //		  - pair values
        //		  - Iterator values
        //		  - specific types where the generic value type can be found:
        //		    - method interface ReturnInstance --&gt; returnGenericType
        //		    - method interface ExtractReturnValue --&gt; extractGenericValueType
        //		    - this -&gt; setGenericValueType
        //		When we find the next inherited the more precise is the generic type, because the generic permit by example to etablish
        //		a relation between a return type and a list value.
        //		By example:
        //		Map&lt;Integer, String&gt; myMap = new HashMap&lt;&gt;();
        //		myMap.put(1, "foo");
        //		myMap.put(2, "bar");
        //		List&lt;Integer&gt; myList = new ArrayList(myMap.keySet());
        //		We don't know that the List will contain only integer. And even when we will know that,
        //		We will never be able to understand the method "get" of this list
        //		However if we have:
        //		Map&lt;Integer, String&gt; myMap = new HashMap&lt;&gt;();
        //		myMap.put(1, "foo");
        //		myMap.put(2, "bar");
        //		List&lt;Integer&gt; myList = new ArrayList(myMap.keySet());
        //		myList.get(0);
        //		We will be able to say that myList contains Integer and as well that myList.get() is returning Integer.
        //		That's why we prefer generic types union instead of generic types intersects.
        //		The only dangerous with generic types union is when the generic type is new. I actually don't see any scenario or generic type is new
        //		and when union will not be able to infer everything at the end
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // Collections are tested before pairs and iterators, and the equality shortcut only
        // applies to the remaining types.
        ClassUtil classUtil = new ClassUtil(classLoader);
        if (typeUtil.isCollection(valueType, false)) {
            adjustGenericValueTypeForCollection(valueType, genericValue, value);
        } else if (TypeUtil.isPairType(valueType)) {
            adjustGenericValueTypeForPair(genericValue, value);
        } else if (typeUtil.isIteratorType(valueType)) { // an iterator will always have the generic type of its collection
            adjustGenericValueTypeForIterator(genericValue, value);
        } else if (Objects.equals(genericValue, value.getGenericValueType())) { // if the generic type is well known... we have nothing to do
            return;
        } else { // default - we look for the "closest" generic type (the "most" inherited one)
            if (value.getGenericValueType() == null) {
                value.setGenericValueType(genericValue);
            } else {
                ImmutablePair<String, String> firstClassAndGeneric = ClassUtil.extractClassAndGeneric(genericValue);
                ImmutablePair<String, String> secondClassAndGeneric = ClassUtil.extractClassAndGeneric(value.getGenericValueType());
                // Replace when the existing class does not inherit from the new one. Also replace
                // when both name the same class but only the new one carries generic arguments.
                // The && binds tighter than ||, so the second condition is evaluated as a group.
                // For example, an existing "java.lang.Object" is replaced by "java.lang.String",
                // but an existing String is kept when Object arrives.
                if (!classUtil.isSecondClassInheritsFromFirstOrSame(firstClassAndGeneric.getLeft(), secondClassAndGeneric.getLeft())
                        || Objects.equals(firstClassAndGeneric.getLeft(), secondClassAndGeneric.getLeft())
                        && secondClassAndGeneric.getRight() == null && firstClassAndGeneric.getRight() != null) {
                    value.setGenericValueType(genericValue); // the new generic type is more inherited than the older one, so we replace it
                }
            }
        }
    }

    /**
     * Never overrides an existing generic, so the one inherited from the collection wins.
     */
    private static void adjustGenericValueTypeForIterator(String nextGenericValue, Value value) {
        if (value.getGenericValueType() == null) {
            value.setGenericValueType(nextGenericValue);
        }
    }

    private static void adjustGenericValueTypeForPair(String genericValue, Value value) {
        if (value.getGenericValueType() == null) {
            if (genericValue != null) {
                value.setGenericValueType(genericValue);
            } else if (value.getSuggestedContent() instanceof NewInstanceContent content) {
                List<ParameterExercised> parameters = content.getParameters();
                // Only a two-argument constructor gives the pair its types. For example, Integer
                // and String arguments yield "java.lang.Integer, java.lang.String".
                if (parameters.size() == 2) {
                    value.setGenericValueType(
                            parameters.get(0).getValue().getValueType() + ", " + parameters.get(1).getValue().getValueType());
                }
            }
        }
    }

    /**
     * May overwrite the value's own type with the erasure class, but only for collection contents
     * that have a target. The generic is applied only when no other value reached through the
     * suggested content is a collection whose generic is still unknown. With no other values,
     * noneMatch is true, so the generic is always applied.
     */
    private void adjustGenericValueTypeForCollection(String erasureClass, String genericValue, Value value) {
        if (value.getSuggestedContent() instanceof CollectionContent collectionContent) {
            if (collectionContent.getTarget() != null
                    && !Objects.equals(erasureClass, value.getValueType())) { // Extract last value... Otherwise, iterator is already on the last value
                value.setValueType(classLoader, erasureClass);
                value.valueUpdated();
            }
        }
        ClassUtil classUtil = new ClassUtil(classLoader);
        List<Value> values = value.getAllValuesFromSuggestedContent();
        values.remove(value); // when we have an iterator or a stream, we don't want to consider the generic type of the initial list...
        // ...because it is correct and more precise than its iterator or stream object
        if (values.stream()
                .noneMatch(
                        v ->
                                v.getIxnevioType() == IxnevioType.COLLECTION
                                        && v.getGenericValueType() == null) // when there is a new collection, maybe the generic type is given by the collection
        ) { // for a collection or an array
            value.setGenericValueType(genericValue);
            if (value.getSuggestedContent() instanceof CollectionContent collectionContent) {
                ImmutablePair<String, String> list = ClassUtil.extractClassAndGeneric(genericValue);
                // Only UNKNOWN elements whose type does not already fit the element class are
                // retyped, and they also take its inner generic. Null slots are skipped.
                collectionContent.getValues().stream()
                        .filter(
                                v ->
                                        v != null
                                                && v.getIxnevioType()
                                                == IxnevioType.UNKNOWN
                                                && !classUtil.isSecondClassInheritsFromFirstOrSame(list.getLeft(), v.getValueType()))
                        .forEach(
                                v -> {
                                    v.setValueType(classLoader, list.getLeft());
                                    v.setGenericValueType(list.getRight());
                                });
            }
        }
    }

    /**
     * An iterator or stream reports its backing collection's uuid, so both map to the same key.
     * Any other non-collection gives null. This reads the actual content, not the suggested one.
     */
    public static String getCollectionUuid(Value value) {
        if (value.getIxnevioType().isCollectionOrArray()) {
            return value.getUuid();
        } else if (value.getContent() instanceof IteratorContent iteratorContent) {
            return iteratorContent.getCollectionValue().getUuid();
        } else if (value.getContent() instanceof StreamContent streamContent) {
            return streamContent.getCollectionValue().getUuid();
        } else {
            return null;
        }
    }

    /**
     * Returns the (class, generic) pair to use for a call's result. The fallback is always the
     * stack value's own types.
     */
    public ImmutablePair<String, String> adjustReturnAndGenericIfNecessary(Value currentValue, StackValue stackValue, String methodName) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // Handles Class.cast on a filled Class value whose content is the class name. That name
        // becomes the result type instead of Object.
        if ("cast".equals(methodName)
                && TypeUtil.isClassType(currentValue.getValueType())
                && currentValue.isFilled()
                && TypeUtil.isObjectClass(stackValue.getClassType())
                && (currentValue.getContentValue() instanceof String contentString)) {
            // because when we return a value from a method, the return type is known...but not when we cast it after the method call
            // it can permit to have later a better cast detection by the listener
            return ImmutablePair.of(contentString, stackValue.getGenericType());
        } else if (typeUtil.isCollection(currentValue.getValueType(), false)
                && currentValue.getGenericValueType() != null) {
            if (typeUtil.isMap(currentValue.getValueType())) {
                ImmutablePair<String, String> mapValues =
                        ClassUtil.extractMapKeyValuePairFromGenericValue(currentValue.getGenericValueType());
                // get and put on a map both yield the map's value type. Other map methods fall
                // through to the fallback.
                if (mapValues != null && (methodName.equals("get") || methodName.equals("put"))) {
                    return ClassUtil.extractClassAndGeneric(mapValues.getValue());
                }
            } else {
                if (TypeUtil.isObjectClass(stackValue.getClassType())) {
                    // java.lang.object is a special case because the call to a collection method is always considering the return value as an object
                    return ClassUtil.extractClassAndGeneric(currentValue.getGenericValueType());
                } else if (TypeUtil.isIterator(stackValue.getClassType())) {
                    // An iterator of a typed collection inherits the collection's generic.
                    return ImmutablePair.of(stackValue.getClassType(), currentValue.getGenericValueType());
                }
            }
        }
        return ImmutablePair.of(stackValue.getClassType(), stackValue.getGenericType());
    }

    /**
     * Exactly one adjustment applies, in priority order. First, an untyped null takes the
     * parameter type. Next, a primitive stack type forces the value type and converts its int
     * content. Finally, a declared generic is merged when the types match or the parameter is a
     * collection.
     */
    private void adjustRealValueIfNecessary(Parameter2 parameter, StackValue stackValue, Value value) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (IxnevioType.NULL == value.getIxnevioType() && value.getValueType() == null && parameter.getType() != null) {
            value.setValueType(classLoader, parameter.getType());
            value.valueUpdated();
        } else if (TypeUtil.isBasicPrimitiveType(stackValue.getClassType())) {
            value.setValueType(classLoader, stackValue.getClassType());
            treatIntegerConversionReturnedValue(value);
        } else if (parameter.getGenericType() != null
                && (Objects.equals(value.getValueType(), parameter.getType()) || typeUtil.isCollection(parameter.getType(), false))) {
            if (value.getGenericValueType() == null) {
                adjustGenericValueType(parameter.getType(), parameter.getGenericType(), value);
            } else {
                // A null result from the merge clears the generic.
                value.setGenericValueType(adjustGenericTypeListsWithParentClass(value.getGenericValueType(), parameter.getGenericType()));
            }
            value.valueUpdated();
        }
    }

    /**
     * Merges two comma-separated generic lists position by position: the value's current list
     * (second) and the parameter's declared list (first). If the counts differ, or any position
     * holds unrelated classes, the whole result is null rather than a partial guess. For example,
     * with value "java.lang.Integer" and parameter "java.lang.Number", the parameter's Number is
     * kept. With value "java.lang.String" and parameter "java.lang.Object", String is kept,
     * because Object never replaces a more precise type.
     */
    private String adjustGenericTypeListsWithParentClass(String secondGenericList, String firstGenericList) {
        ClassUtil classUtil = new ClassUtil(classLoader);
        String[] secondGenericListArray = secondGenericList.split(",");
        String[] firstGenericListArray = firstGenericList.split(",");
        if (secondGenericListArray.length != firstGenericListArray.length) {
            return null;
        }
        if (Objects.equals(secondGenericList, firstGenericList)) {
            return secondGenericList;
        } else {
            String[] result = new String[secondGenericListArray.length];
            for (int i = 0; i < secondGenericListArray.length; i++) {
                ImmutablePair<String, String> second = ClassUtil.extractClassAndGeneric(secondGenericListArray[i]);
                ImmutablePair<String, String> first = ClassUtil.extractClassAndGeneric(firstGenericListArray[i]);
                if (firstGenericListArray[i].equals("?")) { // in this case we can be sure that we can take the second choice
                    result[i] = secondGenericListArray[i];
                }
                // check for the inheritance direction inside the NEW generic types
                else if (classUtil.isSecondClassInheritsFromFirstOrSame(second.getLeft(), first.getLeft())) {
                    // the first type inherits from the second one: keep the second one unless it is a wildcard
                    if (secondGenericListArray[i].startsWith("?")) {
                        result[i] = firstGenericListArray[i];
                    } else {
                        result[i] = secondGenericListArray[i];
                    }
                } else if (classUtil.isSecondClassInheritsFromFirstOrSame(first.getLeft(), second.getLeft())) { // in this case we need to refine the generic type
                    if (TypeUtil.isObjectClass(first.getLeft())) {
                        result[i] = secondGenericListArray[i];
                    } else {
                        result[i] = firstGenericListArray[i];
                    }
                } else {
                    return null; // in the case we are unable to infer the generic type and then
                    // it will be better to not have any generic type
                }
            }
            return String.join(",", result);
        }
    }

    /**
     * When either operand is a char, both filled operands become char, since the bytecode compares
     * chars as ints. For example, c == 97 then reads as c == 'a'.
     */
    public void adjustCharValueIfNecessary(Value value, Value secondResolvedValue) {
        boolean isChar = TypeUtil.isChar(value.getValueType()) || TypeUtil.isChar(secondResolvedValue.getValueType());
        if (isChar) {
            if (value.isFilled()) {
                value.setValueType(classLoader, "char");
                InstructionHandlerUtil.treatIntegerConversionReturnedValue(value);
            }
            if (secondResolvedValue.isFilled()) {
                secondResolvedValue.setValueType(classLoader, "char");
                InstructionHandlerUtil.treatIntegerConversionReturnedValue(secondResolvedValue);
            }
        }
    }

    public static void treatIntegerConversionReturnedValue(Value returnedValue) {
        // Only regular contents are converted. A null conversion result clears the content.
        if (returnedValue.getContent() instanceof RegularContent) {
            Object correctValue = getCorrectValue(returnedValue.getContentValue(), returnedValue.getValueType());
            returnedValue.setContent(correctValue != null ? RegularContent.create(correctValue) : null);
        }
    }

    /**
     * Bytecode carries boolean, char, short and byte constants as int, and decimal or integral
     * literals may arrive as BigDecimal or BigInteger. This converts them to the declared type.
     * For example, 0/1 become false/true and 97 becomes 'a'. A short of 70000 wraps to 4464 and a
     * byte of 200 to -56. Anything that does not match, including long, is returned unchanged.
     */
    public static Object getCorrectValue(Object contentValue, String valueType) {
        if (TypeUtil.isBooleanType(valueType)) {
            if (Integer.valueOf(0).equals(contentValue)) {
                return false;
            } else if (Integer.valueOf(1).equals(contentValue)) {
                return true;
            } else {
                return contentValue;
            }
        } else if (TypeUtil.isChar(valueType)) {
            if (contentValue instanceof Integer integer) { // To handle values as 'a', 'b'... and "aaa"
                return (char) integer.intValue();
            } else {
                return contentValue;
            }
        } else if (TypeUtil.isShort(valueType)) {
            if (contentValue instanceof Integer integer) {
                return integer.shortValue();
            } else {
                return contentValue;
            }
        } else if (TypeUtil.isByte(valueType)) {
            if (contentValue instanceof Integer integer) {
                return integer.byteValue();
            } else {
                return contentValue;
            }
        } else if (TypeUtil.isDouble(valueType)) {
            if (contentValue instanceof BigDecimal bigDecimal) {
                return bigDecimal.doubleValue();
            } else {
                return contentValue;
            }
        } else if (TypeUtil.isFloat(valueType)) {
            if (contentValue instanceof BigDecimal bigDecimal) {
                return bigDecimal.floatValue();
            } else {
                return contentValue;
            }
        } else {
            if (TypeUtil.isInt(valueType)) {
                if (contentValue instanceof BigInteger bigInt) {
                    return bigInt.intValue();
                } else {
                    return contentValue;
                }
            } else {
                return contentValue;
            }
        }
    }

    /**
     * A null value or any type other than int or char is an invalid index.
     */
    public static boolean isInvalidIndexValue(Value indexReturnValue) {
        return indexReturnValue == null
                || (!TypeUtil.isInt(indexReturnValue.getValueType())
                && !TypeUtil.isChar(indexReturnValue.getValueType()));
    }

    /**
     * A char gives its code point, and an Integer is returned as is. A non-numeric string is
     * logged and the NumberFormatException rethrown. Anything else, including null, yields 0.
     */
    public static Integer getIntegerFromContentValue(Object contentValue) {
        if (contentValue instanceof Character c) {
            return (int) c;
        } else if (contentValue instanceof String str) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                log.error("String value '{}' cannot be casted into a number.", str, e);
                throw e;
            }
        } else if (contentValue instanceof Integer i) {
            return i;
        } else {
            return 0; // dummy value... For instance when the character is not filled
        }
    }

    /**
     * Narrows with BigDecimal's own conversions, so fractions are truncated: 3.9 becomes int 3.
     * Unlisted types such as char or boolean give null.
     */
    public static Content createContentForBigDecimal(String type, BigDecimal value) {
        return switch (type) {
            case "int" -> RegularContent.create(value.intValue());
            case "float" -> RegularContent.create(value.floatValue());
            case "long" -> RegularContent.create(value.longValue());
            case "double" -> RegularContent.create(value.doubleValue());
            case "byte" -> RegularContent.create(value.byteValue());
            case "short" -> RegularContent.create(value.shortValue());
            default -> null;
        };
    }

    /**
     * Returns null when the size is absent or not filled. A size of zero gives an empty array
     * content. Otherwise each index up to the size gets the component's default: a BASIC value for
     * primitive arrays and a NULL value for others. The content is assumed to be an Integer.
     */
    public ArrayContent createArrayContent(Value sizeValue, String arrayType) {
        ArrayContent content = null;
        if (sizeValue != null && sizeValue.isFilled()) {
            if (!Integer.valueOf(0).equals(sizeValue.getContentValue())) {
                boolean isBasicPrimitiveType = TypeUtil.isArrayBasicPrimitiveType(arrayType);
                String componentType = TypeUtil.arrayType(arrayType);
                List<Value> values =
                        IntStream.range(0, (Integer) sizeValue.getContentValue())
                                .mapToObj(
                                        i ->
                                                isBasicPrimitiveType
                                                        ? Value.builder()
                                                        .ixnevioType(IxnevioType.BASIC)
                                                        .valueType(componentType)
                                                        .content(
                                                                RegularContent.create(
                                                                        TypeUtil.defaultValueOfJavaInitialization(componentType)))
                                                        .build()
                                                        : Value.builder().ixnevioType(IxnevioType.NULL).valueType(componentType).build())
                                .toList();
                // The map's keys are the indexes 0..size-1.
                content =
                        new ArrayContent(
                                IntStream.range(0, values.size()).boxed().collect(Collectors.toMap(i -> i, values::get)));
            } else {
                content = new ArrayContent();
            }
        }
        return content;
    }

    public static TryCatchBlock createTryCatchBlock(
            int instructionIndex, TryCatchBlockInformation tryCatchBlockInformation) {
        // A null information yields null, so the list built from it can hold nulls.
        if (tryCatchBlockInformation == null) {
            return null;
        } // happens when we have a throw outside of a try catch block
        TryCatchBlock tryCatchBlock =
                new TryCatchBlock(
                        instructionIndex,
                        tryCatchBlockInformation.getId(),
                        tryCatchBlockInformation.getCatchExceptions());
        tryCatchBlock.setHandlerId(tryCatchBlockInformation.getHandlerIndex());
        return tryCatchBlock;
    }

    public static List<TryCatchBlock> createTryCatchBlocks(
            int instructionIndex, List<TryCatchBlockInformation> tryCatchBlockInformations) {
        // Returns a mutable list with one entry per input, nulls included.
        return tryCatchBlockInformations.stream()
                .map(tryCatchBlockInformation -> createTryCatchBlock(instructionIndex, tryCatchBlockInformation))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Will search for the catch strictly associated to a throw.
     */
    public TryCatchBlockInformation getTryCatchSurrounding(
            List<TryCatchBlockInformation> tryCatchBlockInformations, String newReturnedValue) {
        // Keeps only blocks catching a supertype of the thrown class. Names that cannot be
        // resolved to a class never match. The largest start index wins, and no match gives null.
        if (tryCatchBlockInformations.isEmpty()) {
            return null;
        }
        ClassUtil classUtil = new ClassUtil(classLoader);
        List<TryCatchBlockInformation> filteredTryCatchBlockInformations =
                tryCatchBlockInformations
                        .stream()
                        .filter(
                                tryCatchBlockInformation ->
                                        tryCatchBlockInformation
                                                .getCatchExceptions()
                                                .stream() // check if the try catch block match with the returned exception
                                                .anyMatch(
                                                        catchName -> {
                                                            Class<?> catchClass = classUtil.getClass(catchName);
                                                            Class<?> throwClass = classUtil.getClass(newReturnedValue);
                                                            return catchClass
                                                                    != null
                                                                    && throwClass != null
                                                                    && catchClass.isAssignableFrom(throwClass);
                                                        }))
                        .toList();
        return filteredTryCatchBlockInformations.stream()
                .max(Comparator.comparingInt(TryCatchBlockInformation::getStartIndex)) // the more nested try catch block
                .orElse(null);
    }
}
