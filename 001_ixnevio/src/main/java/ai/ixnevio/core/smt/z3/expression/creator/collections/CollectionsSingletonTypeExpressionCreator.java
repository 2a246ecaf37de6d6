/*
 * Models a singleton factory call that builds a one-item list, set or map from its arguments.
 * After checking the arguments, it sets the result's collection type from the requested kind and
 * derives its generic type from the arguments' value types. It then stores a concrete single-item
 * collection as suggested content. Map items are wrapped as a pair value of key and value, while
 * list and set items are the argument itself. No Z3 constraint is made.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.Collections;

public class CollectionsSingletonTypeExpressionCreator implements ExpressionCreator {

    private final Value parameter1Value;
    private final Value parameter2Value;
    private final Value resultValue;
    private final TypeUtil.COLLECTION_TYPE type;


    public CollectionsSingletonTypeExpressionCreator(Value parameter1Value, Value parameter2Value, Value resultValue, TypeUtil.COLLECTION_TYPE type) {
        this.parameter1Value = parameter1Value;
        this.parameter2Value = parameter2Value;
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // The item argument must be present and not NULL; a map also needs a second argument,
        // while list and set ignore it.
        if (parameter1Value == null || parameter1Value.getIxnevioType() == IxnevioType.NULL) {
            return false;
        }
        if (type == TypeUtil.COLLECTION_TYPE.MAP && parameter2Value == null) {
           return false;
        }

        // The collection type is set before the switch, so an unrecognised kind returns false
        // after resultValue has already been marked as a collection.
        resultValue.setIxnevioType(IxnevioType.COLLECTION);
        String valueType;
        switch (type) {
            case LIST:
                valueType = "java.util.List";
                break;
            case SET:
                valueType = "java.util.Set";
                break;
            case MAP:
                valueType = "java.util.Map";
                break;
            default:
                return false;
        }
        resultValue.setValueType(valueType);
        Value collectionValue;
        if (type == TypeUtil.COLLECTION_TYPE.LIST || type == TypeUtil.COLLECTION_TYPE.SET) {
            if (parameter1Value.getValueType() != null) {
                resultValue.setGenericValueType(parameter1Value.getValueType());
            }
            collectionValue = parameter1Value;
        } else {
            if (parameter1Value.getValueType() != null && parameter2Value.getValueType() != null) {
                // For a map the generic type joins both argument types with a comma, e.g.
                // "java.lang.String,java.lang.Integer"; it stays unset unless both types are
                // known.
                resultValue.setGenericValueType(parameter1Value.getValueType() + "," + parameter2Value.getValueType());}
            // The pair's uuid joins both argument uuids and "-item", so keys "k1" and "v1" give
            // "k1-v1-item".
            collectionValue = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(parameter1Value, parameter2Value))
                    .uuid(parameter1Value.getUuid() + "-" + parameter2Value.getUuid() + "-item")
                    .build();
        }
        resultValue.setSuggestedContent(new CollectionContent(TypeUtil.getDefaultImplementation(valueType),
                new ArrayList<>(), Collections.singletonList(collectionValue)));
        return true;
    }
}
