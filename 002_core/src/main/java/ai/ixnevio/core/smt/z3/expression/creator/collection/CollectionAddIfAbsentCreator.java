package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

import java.util.List;

/**
 * The add operation in the Java Collection Framework is typically used to add an element to a set or list. It's interface of the Collection interface.
 * <ul>
 *   <li>List: The add method in a list appends an element to the end of the list. If the list allows duplicates, the element will be added even if an equal element already exists.</li>
 *   <li>Set: In a Set, the add method adds an element only if it is not already present. Sets do not allow duplicate elements; thus, adding an existing element will not result in a change, and the method will return false.</li>
 * </ul>
 */
public class CollectionAddIfAbsentCreator implements ExpressionCreator {
    private final Value collection;
    private final Value element;
    private final Value result;

    public CollectionAddIfAbsentCreator(Value collection, Value element, Value result) {
        this.collection = collection;
        this.element = element;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean isThrowByIXNEVIO = ExpressionCreatorUtil.checkCollectionValue(collection, solver);
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;
        collection.setObjectReturnedUsingReflection(null);
        if (collection.getSuggestedContent() != null) {
            // The local name shadows the field, which is reached through this.collection.
            CollectionContent collection = (CollectionContent) this.collection.getSuggestedContent();
            List<Value> values = collection.getValues();
            boolean containsElement = false;
            for (Value currentElement : values) {
                // An element counts as present if it has the same uuid, equal suggested content,
                // or equal content. The first match stops the scan.
                if ((currentElement.getUuid() != null && currentElement.getUuid().equals(element.getUuid()))
                        || (element.getSuggestedContent() != null && currentElement.getSuggestedContentValue().equals(element.getSuggestedContentValue()))
                        || (element.getContent() != null && element.getContentValue().equals(currentElement.getContentValue()))) {
                    containsElement = true;
                    break;
                }
            }
            if (!containsElement) {
                // The element is appended only when absent, and result is true exactly when it was
                // added.
                collection.getValues().add(element);
            }
            result.setContent(RegularContent.create(!containsElement));
        } else {
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(collection);
            Expr list = arraySymbol.getSeq();
            Context ctx = solver.getContext();

            // Null means no registered entry holds this element.
            if (arraySymbol.findMinEntryByValue(element) == null) {
                // The new key is the depth read before incrementing, so it is the next position.
                // For example, depth 3 gives key 3 and then depth 4.
                Value key = ValueCreator.createValueInt(arraySymbol.getDepth());
                Value pair = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(key, element)).build();
                arraySymbol.incrementDepth();
                Integer index = solver.addPairIndex(pair, arraySymbol);
                IntNum indexExpr = ctx.mkInt(index);
                // The new pair index is appended to the end of the sequence.
                list = ctx.mkConcat(list, ctx.mkUnit(indexExpr));
                arraySymbol.setSeq(list);
                result.setContent(RegularContent.create(true));
            } else {
                result.setContent(RegularContent.create(false));
            }
        }
        return true;
    }
}
