/*
 * Resolves the value of a static field read. ValueFactory.tryConvertEnum handles enum fields and
 * ends processing early. Otherwise a value is built from the stack value, retyped if NULL, and
 * given the declared generic type when it is a raw collection. It gets StaticFieldReturnContent
 * when it is a non-private object field typed as the executing class. After being stored on the
 * stack value, it is filled by reflection when it is still empty and owned by another class. A
 * failed fill is recorded as a failure reason on the solver.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.GetStaticFinalFieldInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.util.ValueFactory;
import ai.ixnevio.core.smt.z3.expression.ReflectionValueFiller;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticFieldLoadHandler implements InstructionHandler {

    private static final Logger logger = LoggerFactory.getLogger(StaticFieldLoadHandler.class);

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        GetStaticFinalFieldInstruction getStaticFinalFieldInstruction = (GetStaticFinalFieldInstruction) instruction;
        FieldStackValue fieldStackValue = getStaticFinalFieldInstruction.getFieldStaticValue();
        ValueFactory valueFactory = new ValueFactory(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        ReflectionValueFiller reflectionValueFiller = new ReflectionValueFiller(classLoader);

        // A true result means tryConvertEnum has already set up the stack value, so nothing below
        // runs.
        if (valueFactory.tryConvertEnum(fieldStackValue)) {
            return;
        }

        Value fieldValue = methodExecutionState.getValueCreator().createValueFromParserStackValue(fieldStackValue);
        // A NULL-typed value is retyped from the field's declared class, and valueUpdated follows
        // the change.
        if (fieldValue.getIxnevioType() == IxnevioType.NULL) {
            fieldValue.setIxnevioType(IxnevioType.getIxnevioType(classLoader, fieldStackValue.getClassType()));
            fieldValue.valueUpdated();
        }
        // Only collections that lack generic information get it from the declared field. The stack
        // value and the value receive the same string so they stay consistent.
        if (typeUtil.isCollection(fieldStackValue.getClassType()) && fieldStackValue.getGenericType() == null) {
            String fieldTypeWithGeneric = getFieldGenericType(classLoader, getStaticFinalFieldInstruction.getClassName(),
                    getStaticFinalFieldInstruction.getStaticFieldName());
            if (fieldTypeWithGeneric != null) {
                fieldStackValue.setGenericType(fieldTypeWithGeneric);
                fieldValue.setGenericValueType(fieldTypeWithGeneric);
            }
        }
        // The executing class name is compared with the field's type, not its owner. Non-private
        // OBJECT fields that pass get content naming the owning class and field instead of being
        // filled.
        if (methodExecutionState.getCompleteClassName().equals(fieldStackValue.getClassType())
                && !ClassWrapper.isPrivateMember(classLoader, fieldStackValue.getClassType(), fieldStackValue.getReference())
                && fieldValue.getIxnevioType() == IxnevioType.OBJECT) {
            fieldValue.setSuggestedContent(
                    new StaticFieldReturnContent(getStaticFinalFieldInstruction.getClassName(),
                            getStaticFinalFieldInstruction.getStaticFieldName())
            );
            fieldValue.valueUpdated();
        }
        // The value is stored before the fill, and fillStaticField receives
        // fieldStackValue.getValue().
        fieldStackValue.updateValue(fieldValue);
        // Reflection is tried only for unfilled values with no suggested content whose owner
        // differs from the executing class, so the executing class's own static fields are never
        // read this way.
        if (!fieldValue.isFilled() && fieldValue.getSuggestedContent() == null &&
                !getStaticFinalFieldInstruction.getClassName().equals(methodExecutionState.getCompleteClassName())) {
            if (!reflectionValueFiller.fillStaticField(getStaticFinalFieldInstruction.getClassName(),
                    getStaticFinalFieldInstruction.getStaticFieldName(), fieldStackValue.getValue())) {
                // A failed fill is logged and recorded on the solver as a not-accessible failure
                // with the field reference, and the value stays unfilled.
                logger.warn("Failed to get static final field (class {}, static field {}).",
                        getStaticFinalFieldInstruction.getClassName(), getStaticFinalFieldInstruction.getStaticFieldName());
                methodExecutionState.getSmtSolver().addFailureReason(
                        ExpressionCreatorFailureReasons.GET_STATIC_FINAL_FIELD_INSTRUCTION_FIELD_NOT_ACCESSIBLE,
                        fieldStackValue.getReference()
                );
            }
        }
    }

    /**
     * Returns the right part of the pair from extractClassAndGeneric, or null when ClassWrapper
     * reports no type for the field.
     */
    private String getFieldGenericType(ClassLoader classLoader, String className, String fieldName) {
        ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, className);
        String fieldType = classWrapper.getFieldTypeWithGeneric(fieldName);

        if (fieldType == null) {
            return null;
        }

        return (String) ClassUtil.extractClassAndGeneric(fieldType).getRight();
    }
}
