/*
 * Builds the Value objects the instruction handlers work with, naming each fresh one through the
 * UuidGenerator. createNewValue is the central path: it normalises the raw value, classifies the
 * type and draws a name. If that name matches the exception value or a predefined value, it
 * returns that value; otherwise it builds a new one. Static helpers make fixed constants, and
 * createNewValueForChangedCollectionOrArray splits a collection's sequence expressions so that a
 * changed collection gets its own Value.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class ValueCreator {


    private final UuidGenerator uuidGenerator;
    /**
     * Values keyed by generated name that replace freshly built ones. The constructor turns a null
     * map into an empty one, so lookups need no null check.
     */
    private final Map<String, Value> valuesPreDefined;

    /**
     * Returned instead of a new value when its uuid or original uuid equals the generated name;
     * may be null.
     */
    private final Value valueExceptionToThrow;

    public ValueCreator(UuidGenerator uuidGenerator, Map<String, Value> valuesPreDefined, Value valueExceptionToThrow) {
        this.uuidGenerator = uuidGenerator;
        this.valuesPreDefined = valuesPreDefined == null ? Map.of() : valuesPreDefined;
        this.valueExceptionToThrow = valueExceptionToThrow;
    }

    public boolean valuePresentInPredefinedValues(String uuid) {
        return ! valuesPreDefined.isEmpty() && valuesPreDefined.containsKey(uuid);
    }

    public Value createValueFromTypeAndGenericType(String type, String genericType) {
        return createNewValue(type, genericType);
    }

    /**
     * A real value already carried by the stack entry wins. A "this" reference maps to the target
     * object, and anything else becomes a fresh value of the entry's class and generic type.
     */
    public Value createValueFromParserStackValue(StackValue evaluated, Value targetObjectValue) {
        Value realValue = evaluated.getRealValue();
        if(realValue!=null)
        {
            return realValue;
        }
        if ("this".equals(evaluated.getReference())) {
            return createThisReturnValue(evaluated.getClassType(), targetObjectValue);
        }
        return createNewValue(evaluated.getClassType(), evaluated.getGenericType());
    }

    public Value createNewValue(String returnType) {
        return createNewValue(returnType, null, null, null, null);
    }

    public Value createNewValue(String returnType, String genericReturnType) {
        return createNewValue(returnType, genericReturnType, null, null, null);
    }

    public Value createNewValue(String classType, String genericClassType, Object realValue) {
        return createNewValue(classType, genericClassType, null, null, realValue);
    }

    public Value createNewValue(String returnType, String genericReturnType, String originalValueType,
            String collectionUuid, Object realValue) {

        Object returnValue = InstructionHandlerUtil.getCorrectValue(realValue, returnType);
        IxnevioType ixnevioType = IxnevioType.getIxnevioType(returnType);
        Content content = returnValue != null ? RegularContent.create(returnValue) : null;
        boolean isVoid = ixnevioType.equals(IxnevioType.VOID);
        // Void is always fixed. Otherwise a value is fixed only when its type is known and a
        // concrete value was supplied, and a value that is not fixed is stored as null rather than
        // false.
        boolean fixed = isVoid || !ixnevioType.equals(IxnevioType.UNKNOWN) && returnValue != null;
        // The name is drawn before the lookups below, so the counter advances even when a
        // predefined or exception value is returned. Later names therefore depend only on the
        // order of calls.
        String uuid = generateUuid(returnType);

        if (valueExceptionToThrow != null && (Objects.equals(valueExceptionToThrow.getUuid(), uuid)
                || Objects.equals(valueExceptionToThrow.getOriginalUuid(), uuid))) {
            return valueExceptionToThrow;
        } else if (! valuesPreDefined.isEmpty() && valuesPreDefined.containsKey(uuid)) {
            return valuesPreDefined.get(uuid);
        } else {
            return Value.builder()
                    .ixnevioType(isVoid ? IxnevioType.VOID : ixnevioType)
                    .valueType(returnType)
                    .content(content)
                    .originalValueType(originalValueType)
                    .genericValueType(genericReturnType)
                    .uuid(uuid)
                    .collectionUuid(collectionUuid)
                    .fixed(! fixed ? null : Boolean.TRUE)
                    .build();
        }
    }

    public String generateUuid(String returnType) {
        // Without a generator every value built here is unnamed.
        return uuidGenerator != null ? uuidGenerator.generateWithType(returnType, null) : null;
    }

    /**
     * Unlike createNewValue, the static constant builders set no uuid and touch no counter.
     */
    public static Value createValueIntZero() {
       return Value.builder()
                    .ixnevioType(IxnevioType.BASIC)
                    .valueType("int")
                    .content(RegularContent.create(0))
                    .fixed(true)
                    .build();
    }
    public static Value createValueInt(int intValue) {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType("int")
                .content(RegularContent.create(intValue))
                .fixed(true)
                .build();
    }

    public static Value createValueLong(long longValue) {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType("long")
                .content(RegularContent.create(longValue))
                .fixed(true)
                .build();
    }

    public static Value createValueString(String stringValue) {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType("java.lang.String")
                .content(RegularContent.create(stringValue))
                .fixed(true)
                .build();
    }

    /**
     * A null return type leaves the value unnamed and draws no count.
     */
    public Value createNullReturnValue(String returnType, String genericReturnType) {
        return Value.builder()
                .ixnevioType(IxnevioType.NULL)
                .valueType(returnType)
                .genericValueType(genericReturnType)
                .uuid(returnType == null ? null : generateUuid(returnType))
                .fixed(true)
                .build();
    }

    /**
     * Always named "targetClassObject"; it takes the content of the target object when one is
     * given.
     */
    public static Value createThisReturnValue(String returnType, Value targetObjectValue) {
        return Value.builder()
                .ixnevioType(IxnevioType.THIS)
                .valueType(returnType)
                .uuid("targetClassObject")
                .content(targetObjectValue != null ? targetObjectValue.getContent() : null)
                .fixed(true)
                .build();
    }

    public Value createNewValueForChangedCollectionOrArray(String valueType, String genericValueType,
            SequenceValueExpressions oldSequenceValueExpressions,
            Z3ContextManager z3ContextManager) {
        // Returns null when there is nothing to split. That covers missing expressions,
        // expressions that are unchanged with no changed first suggestion, and expressions already
        // set to solve with their first expression, which is what a second call on the same
        // expressions meets.
        if (oldSequenceValueExpressions == null
                || (oldSequenceValueExpressions.hasNotChangedExpression()
                        && ! oldSequenceValueExpressions.hasChangedFirstSuggestion())
                || oldSequenceValueExpressions.isUseFirstExpressionWhenSolving()) {
            return null;
        } else {
            Value newListValue = createNewValue(valueType, genericValueType);

            // With a changed first suggestion, the new value takes the list's current suggested
            // content, and the old list is rolled back to its first suggested content, so each
            // side keeps one state.
            if (oldSequenceValueExpressions.hasChangedFirstSuggestion()) {
                Value listValue = oldSequenceValueExpressions.getListValue();
                newListValue.setSuggestedContent(listValue.getSuggestedContent());
                newListValue.setContent(listValue.getSuggestedContent());
                listValue.setSuggestedContent(oldSequenceValueExpressions.getFirstSuggestedContent());
                listValue.setContent(oldSequenceValueExpressions.getFirstSuggestedContent());

            } else {
                // Otherwise the new value gets its own expressions. They start from the same first
                // and last expressions and the entries of the current nth and id maps, and are
                // registered with the Z3 context manager.
                SequenceValueExpressions newSequenceValueExpressions = new SequenceValueExpressions(newListValue,
                        oldSequenceValueExpressions.getFirstExpression(),
                        oldSequenceValueExpressions.getLastExpression());
                newSequenceValueExpressions.getMapNthValuesCurrent()
                        .putAll(oldSequenceValueExpressions.getMapNthValuesCurrent());
                newSequenceValueExpressions.getMapIdsValuesCurrent()
                        .putAll(oldSequenceValueExpressions.getMapIdsValuesCurrent());
                newSequenceValueExpressions.shareSameIdsRelated(oldSequenceValueExpressions);
                z3ContextManager.addSequenceValueExpressionsToMap(newSequenceValueExpressions);

                // Marking the old expressions stops later calls from splitting them again.
                oldSequenceValueExpressions.setUseFirstExpressionWhenSolving(true);
            }
            return newListValue;
        }
    }

    public static ValueCreator createValueCreator(UuidGenerator uuidGenerator, Map<String, Value> valuesPreDefined,
            Value valueExceptionToThrow) {
        return new ValueCreator(uuidGenerator, valuesPreDefined, valueExceptionToThrow);
    }
}
