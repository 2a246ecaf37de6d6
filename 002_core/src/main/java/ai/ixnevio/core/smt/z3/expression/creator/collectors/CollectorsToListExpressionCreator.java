/*
 * Turns a value into a collector description that gathers stream elements into a list or a set,
 * chosen by the enum passed at construction. No solver expressions are built, and create always
 * returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CollectorsToListExpressionCreator implements ExpressionCreator {

    public enum COLLECTION_TYPE {
        LIST, SET
    }
    private final Value value;
    private final COLLECTION_TYPE collectionType;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // Defaults to the list collector and java.util.List; only SET switches both the collector
        // kind and the Java type, so the two always stay matched.
        CollectorContent.COLLECTOR_TYPE type = CollectorContent.COLLECTOR_TYPE.TO_LIST;
        String javaType = "java.util.List";
        if (collectionType == COLLECTION_TYPE.SET) {
            type = CollectorContent.COLLECTOR_TYPE.TO_SET;
            javaType = "java.util.Set";
        }
        value.setContent(new CollectorContent(type, javaType));
        value.setValueType(classLoader, javaType);
        return true;
    }
}
