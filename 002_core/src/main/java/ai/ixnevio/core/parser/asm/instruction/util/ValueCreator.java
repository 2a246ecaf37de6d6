/*
 * Builds the Value objects the analysis works with: new values whose uuids come from a shared
 * UuidGenerator scoped by method name, fixed int and String constants, null and this values, and
 * fresh values for collections or arrays whose symbol changed. A generated uuid equal to that of
 * valueExceptionToThrow returns that very object instead of a new one.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueCreator {
    private static final Logger log = LoggerFactory.getLogger(ValueCreator.class);

    /**
     * Passed to the UuidGenerator as the prefix of every uuid this creator generates.
     */
    private final String methodName;

    private final UuidGenerator uuidGenerator;
    private final Value valueExceptionToThrow;
    private final ClassLoader classLoader;

    public ValueCreator(ClassLoader classLoader, String method, UuidGenerator uuidGenerator, Value valueExceptionToThrow) {
        this.classLoader = classLoader;
        methodName = method;
        this.uuidGenerator = uuidGenerator;
        this.valueExceptionToThrow = valueExceptionToThrow;
    }

    public Value createValueFromTypeAndGenericType(String type, String genericType) {
        return createNewValue(type, genericType);
    }

    /**
     * An existing value on the stack is reused as is. A this reference becomes a THIS value, and
     * anything else gets a new value from its class and generic types.
     */
    public Value createValueFromParserStackValue(StackValue stackValue) {
        final Value value = stackValue.getValue();
        if (value != null) {
            return value;
        } else if ("this".equals(stackValue.getReference())) {
            return createThisReturnValue(stackValue.getClassType());
        } else {
            return createNewValue(stackValue.getClassType(), stackValue.getGenericType());
        }
    }

    public Value createNewValue(String valueType) {
        return createNewValue(valueType, null, null, null, null);
    }

    public Value createNewValue(String valueType, String genericType) {
        return createNewValue(valueType, genericType, null, null, null);
    }

    public Value createNewValue(String valueType, String genericType, Object valueOfConstant) {
        return createNewValue(valueType, genericType, null, null, valueOfConstant);
    }

    /**
     * The constant is first normalized by getCorrectValue for valueType. A value is fixed when it
     * is void, or when its type is known and it has a constant. A known type without a constant
     * therefore stays unfixed. A uuid is drawn from the generator for every call, void included.
     */
    public Value createNewValue(String valueType, String genericType, String originalValueType, String collectionUuid, Object valueOfConstant) {
        Object value = InstructionHandlerUtil.getCorrectValue(valueOfConstant, valueType);
        final IxnevioType ixnevioType = IxnevioType.getIxnevioType(classLoader,valueType);
        final RegularContent content = value == null ? null : RegularContent.create(value);
        boolean isVoid = ixnevioType.equals(IxnevioType.VOID);
        boolean fixed = isVoid || !ixnevioType.equals(IxnevioType.UNKNOWN) && value != null;
        String uuid = generateUuid(valueType);

        // The generator's counter still advances before this match, so the next new value of that
        // type gets the following number.
        if(valueExceptionToThrow != null && Objects.equals(uuid, valueExceptionToThrow.getUuid())) {
            return valueExceptionToThrow;
        }

        return Value.builder()
                .ixnevioType(isVoid ? IxnevioType.VOID : ixnevioType)
                .valueType(valueType)
                .content(content)
                .originalValueType(originalValueType)
                .genericValueType(genericType)
                .uuid(uuid)
                .collectionUuid(collectionUuid)
                .fixed(fixed)
                .build();
    }

    /**
     * Returns null when the creator has no generator, so values built then carry no uuid.
     */
    public String generateUuid(String type) {
        return uuidGenerator != null ? uuidGenerator.generate(type, methodName) : null;
    }

    /**
     * This and the two factories below build fixed BASIC constants with no uuid, so they bypass
     * the generator and never match valueExceptionToThrow.
     */
    public static Value createValueIntZero() {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType("int")
                .content(RegularContent.create(0))
                .fixed(true)
                .build();
    }

    public static Value createValueInt(int valueInt) {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType("int")
                .content(RegularContent.create(valueInt))
                .fixed(true)
                .build();
    }

    public static Value createValueString(String valueString) {
        return Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType("java.lang.String")
                .content(RegularContent.create(valueString))
                .fixed(true)
                .build();
    }

    /**
     * A uuid is drawn only when valueType is non-null, and the null value is always fixed.
     */
    public Value createNullReturnValue(String valueType, String genericType) {
        return Value.builder()
                .ixnevioType(IxnevioType.NULL)
                .valueType(valueType)
                .genericValueType(genericType)
                .uuid(valueType == null ? null : generateUuid(valueType))
                .fixed(true)
                .build();
    }

    /**
     * Every this value shares the uuid targetClassObject and never consumes a generator counter.
     */
    public static Value createThisReturnValue(String valueType) {
        return Value.builder()
                .ixnevioType(IxnevioType.THIS)
                .valueType(valueType)
                .uuid("targetClassObject")
                .fixed(true)
                .build();
    }

    /**
     * Returns null when there is no symbol, when the symbol is still initial with unchanged
     * content, or when it is already closed. If the content changed, the new value takes the final
     * value's suggested content, and that final value is reset to the symbol's suggested copy.
     * Otherwise a new initial ArraySymbol copies the expression values, entries and ids, is
     * registered with the solver, and the old symbol is closed, so a repeat call returns null.
     */
    public Value createNewValueForChangedCollectionOrArray(String valueType, String genericType, ArraySymbol collSymbol, Z3Solver solver) {
        if(collSymbol != null) {
            if((collSymbol.isInitial() && !collSymbol.isContentChanged()) || collSymbol.isClosed()) {
                return null;
            }
            final Value newValueCollection = createNewValue(valueType, genericType);
            if(collSymbol.isContentChanged()) {
                Value finalValue = collSymbol.getValue3();
                newValueCollection.setSuggestedContent(finalValue.getSuggestedContent());
                newValueCollection.setContent(finalValue.getSuggestedContent());
                finalValue.setSuggestedContent(collSymbol.getSuggestedCopy());
                finalValue.setContent(collSymbol.getSuggestedCopy());
            } else {
                //Set the values to a newly created initial ArraySymbol
                final ArraySymbol initialSymbol = new ArraySymbol(newValueCollection, collSymbol.getInitialSeq(), collSymbol.getSeq());
                initialSymbol.getExpressionValues().putAll(collSymbol.getExpressionValues());
                initialSymbol.getEntries().putAll(collSymbol.getEntries());
                initialSymbol.shareIds(collSymbol);
                solver.putCollection(initialSymbol);
                collSymbol.setClosed(true);
            }
            return newValueCollection;
        }

        return null;
    }

    public static ValueCreator createValueCreator(ClassLoader classLoader, String method, UuidGenerator uuidGenerator, Value valueExceptionToThrow) {
        return new ValueCreator(classLoader, method, uuidGenerator, valueExceptionToThrow);
    }

    /**
     * The uuid generator is shared rather than copied, so counters and used ids carry across the
     * old and new method-name scopes.
     */
    public ValueCreator createValueCreatorChangingMethodName(String newMethodName) {
        return new ValueCreator(classLoader, newMethodName, uuidGenerator, valueExceptionToThrow);
    }

    public UuidGenerator getUuidGenerator() {
        return uuidGenerator;
    }

    public Value getValueExceptionToThrow() {
        return valueExceptionToThrow;
    }
}
