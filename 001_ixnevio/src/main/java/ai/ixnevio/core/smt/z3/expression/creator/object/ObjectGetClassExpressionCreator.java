/*
 * Models getClass on a value, producing a class name as the content of the result value. A filled
 * object gives its class name at once. An unfilled one gives only a suggested name and registers
 * this creator as a listener on the result. When the result later gets a concrete name,
 * valueChanged writes it back as the object's value type, so the chosen class also shapes the
 * object.
 */
package ai.ixnevio.core.smt.z3.expression.creator.object;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.ValueListener;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.Set;

public class ObjectGetClassExpressionCreator implements ExpressionCreator, ValueListener {

    private final Value objectValue;
    private final Value resultValue;

    public ObjectGetClassExpressionCreator(final Value objectValue, final Value resultValue) {
        this.objectValue = objectValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        String objectValueValueType = objectValue.getValueType();
        if (objectValue.isFilled()) {
            // A filled value may carry only suggested content, and an ObjectContent's target class
            // takes precedence over the declared type.
            final Content content =
                    objectValue.getContent() != null ? objectValue.getContent() : objectValue.getSuggestedContent();
            if (content instanceof ObjectContent objectContent) {
                objectValueValueType = objectContent.getTarget();
            }
            resultValue.setContent(RegularContent.create(objectValueValueType));
        } else {
            // The guess comes from the suggested content: an object's target, a collection's
            // class, or, for a COLLECTION value without such content, the type's default
            // implementation. Otherwise the declared type is kept.
            if (objectValue.getSuggestedContent() instanceof ObjectContent objectContent) {
                objectValueValueType = objectContent.getTarget();
            } else if (objectValue.getSuggestedContent() instanceof CollectionContent collectionContent) {
                objectValueValueType = collectionContent.getCollectionClass();
            } else if (objectValue.getIxnevioType() == IxnevioType.COLLECTION) {
                objectValueValueType = TypeUtil.getDefaultImplementation(objectValueValueType);
            }
            resultValue.setSuggestedContent(RegularContent.create(objectValueValueType));
            // Registering ties later changes of the result back to the object's type.
            resultValue.addValueListener(this);
        }
        return true;
    }

    @Override
    public void valueChanged(final Value value, final Boolean outOfTraversing, final Set<Value> visited) {
        // Only a RegularContent with a non-null value on the result triggers an update; other
        // values or contents are ignored.
        if (value == resultValue && resultValue.getContent() instanceof RegularContent regularContent
                && regularContent.getValue() != null) {
            objectValue.setValueType(regularContent.getValue().toString());
            objectValue.valueUpdated();
        }
    }

    @Override
    public boolean wantToListenContentValues() {
        return false;
    }

}
