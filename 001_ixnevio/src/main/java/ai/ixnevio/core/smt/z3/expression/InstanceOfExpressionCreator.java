/*
 * Resolves a Java instanceof check on a symbolic value. When the value's null state, declared type
 * or known content settles the answer, the boolean result is fixed at once. Otherwise a free
 * boolean expression is created and its uuid is stored for getUuidNecessaryCallback. create must
 * run before callBack, because only create sets that uuid and the result type; callBack then
 * narrows the checked value to className or nulls it, depending on which boolean was chosen. The
 * declared type captured at construction lets callBack tell whether the type has changed since.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;

import java.util.Objects;

public class InstanceOfExpressionCreator implements ExpressionCreatorWithCallbackWhenBooleanConstraintDefined {

    private final Value valueChecked;
    private final String className;
    private final Value returnValue;

    /**
     * Stays null unless create reaches the undetermined branch, where it takes returnValue's uuid.
     */
    private String uuidNecessaryCallback;
    /**
     * Declared type at construction time; it stays null when valueChecked is null.
     */
    private String originalValueType;

    public InstanceOfExpressionCreator(Value valueChecked, String className, Value returnValue) {
        this.valueChecked = valueChecked;
        this.className = className;
        this.returnValue = returnValue;
        if (valueChecked != null) {
            this.originalValueType = valueChecked.getValueType();
        }
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // With no checked value nothing is created and false is returned; every other path returns
        // true.
        if (valueChecked == null) {
            return false;
        }
        // The result of instanceof is a boolean whichever branch follows, so the type is set
        // before branching.
        returnValue.setValueType("boolean");
        // A null reference is never an instance of any class, so the result is fixed to false.
        if (valueChecked.getIxnevioType() == IxnevioType.NULL) {
            adjustReturnValue(false);
        } else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(className, valueChecked.getValueType())) {
            adjustReturnValue(true);
        } else if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(valueChecked.getValueType(), className)) {
            adjustReturnValue(false);
        } else {
            // Known or suggested content supplies a concrete class to test; when getClassToCheck
            // finds none, the result is false.
            if (valueChecked.getContent() != null || valueChecked.getSuggestedContent() != null) {
                String classToCheck = getClassToCheck();
                adjustReturnValue(classToCheck != null && ClassUtil.isSecondClassInheritsFromFirstOrSame(className, classToCheck));
            } else {
                // Nothing pins down the concrete class, so a boolean expression is left open for
                // the solver and its uuid is recorded for the callback.
                z3ContextManager.createBoolExpr(returnValue);
                uuidNecessaryCallback = returnValue.getUuid();
            }
        }
        return true;
    }

    private String getClassToCheck() {
        String classToCheck = null;
        // RegularContent and ObjectContent are read from getContent first, the other kinds from
        // getSuggestedContent. If none of them match, the result is null and the check becomes
        // false.
        if (valueChecked.getContent() instanceof RegularContent regularContent) {
            classToCheck = regularContent.getValue().getClass().getName();
        } else if (valueChecked.getContent() instanceof ObjectContent objectContent) {
            classToCheck = objectContent.getTarget();
        } else if (valueChecked.getSuggestedContent() instanceof CollectionContent collectionContent) {
            classToCheck = collectionContent.getCollectionClass();
        } else if (valueChecked.getSuggestedContent() instanceof ObjectContent objectContent) {
            classToCheck = objectContent.getTarget();
        }
        return classToCheck;
    }

    /**
     * Unlike the open branch, which keeps the uuid from createBoolExpr, a decided result is stored
     * as constant content, marked fixed and has its uuid cleared.
     */
    private void adjustReturnValue(boolean booleanReturned) {
        returnValue.setContent(RegularContent.create(booleanReturned));
        returnValue.setFixed(true);
        returnValue.setUuid(null);
    }

    @Override
    public String getUuidNecessaryCallback() {
        return uuidNecessaryCallback;
    }

    @Override
    public void callBack(boolean booleanConstraint, Z3ContextManager context) {
        // When true was chosen and the value has no content of any kind, its type becomes
        // className and its generic type is dropped.
        if (booleanConstraint) {
            if (valueChecked.getContent() == null && valueChecked.getSuggestedContent() == null) {
                // todo simplify this!
                valueChecked.setValueType(className);
                valueChecked.setGenericValueType(null);
                valueChecked.valueUpdated();
            }
        } else {
            // When false was chosen, the value is set to NULL only if its declared type is still
            // the one seen at construction and className equals TypeUtil's default implementation
            // for that type.
            if (Objects.equals(originalValueType, valueChecked.getValueType()) && className.equals(TypeUtil.getDefaultImplementation(valueChecked.getValueType()))) {
                valueChecked.setIxnevioType(IxnevioType.NULL);
                valueChecked.valueUpdated();
            }
        }
    }
}
