/*
 * Links an object's value with a value that holds its type, in both directions. create writes the
 * source's type into the target, or the target class of object content if there is one. When the
 * source is filled, this becomes the target's fixed content; otherwise it is only a suggestion,
 * and this object registers as a listener on the target. When the target later gets regular
 * content, valueChanged pushes that type name back into the source through setValueType, using the
 * class loader saved by create, so create must run before any notification.
 */
package ai.ixnevio.core.smt.z3.expression.creator.object;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.ValueListener;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.Set;

public class ObjectTypeExpressionCreator implements ValueListener, ExpressionCreator {
    private final Value source;
    private final Value target;
    private ClassLoader classLoader;

    public ObjectTypeExpressionCreator(Value source, Value target){
        this.source = source;
        this.target = target;
    }
    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        this.classLoader = classLoader;
        var value = source.getValueType();
        if (source.isFilled()) {
            // Content is preferred over suggested content, and object content gives its target
            // rather than the declared value type.
            if ((source.getContent() != null ? source.getContent() : source.getSuggestedContent()) instanceof ObjectContent constantContent) {
                value = constantContent.getTarget();
            }
            target.setContent(RegularContent.create(value));
        } else {
            if (source.getSuggestedContent() instanceof ObjectContent constantContent) {
                value = constantContent.getTarget();
            } else if (source.getIxnevioType() == IxnevioType.COLLECTION) {
                // A collection with no suggested object gets TypeUtil's default implementation in
                // place of its declared type.
                value = TypeUtil.getDefaultImplementation(value);
            }

            target.setSuggestedContent(RegularContent.create(value));
            target.addValueListener(this);
        }
        return true;
    }

    @Override
    public void valueChanged(Value value, Boolean newVal, Set<Value> valueToSet) {
        // Notifications from any value other than the target are ignored.
        if (value != target )
            return;

        // An empty or null-valued content leaves the source type unchanged.
        if ( target.getContent() instanceof RegularContent regularContent && regularContent.getValue() != null) {
            source.setValueType(classLoader, regularContent.getValue().toString());
            source.valueUpdated();
        }
    }

    @Override
    public boolean wantToListenContentValues() {
        return false;
    }
}
