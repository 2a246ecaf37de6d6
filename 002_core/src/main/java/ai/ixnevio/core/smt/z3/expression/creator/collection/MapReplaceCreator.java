package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;

import java.util.List;
import java.util.Map;

/**
 * Creates SMT expressions for the Map.replace(key, oldValue, newValue) operation.
 * Replaces the value for a key only if it is currently mapped to a specified value.
 * Requires the existing value to match oldValue before replacing with newValue.
 */
public class MapReplaceCreator implements ExpressionCreator {
    private final Value collection; // The map on which replace is called
    private final Value key; // The key whose mapping may be replaced
    private final Value expectedValue; // The value that must be present for the key to match
    private final Value newValue;      // The new value to replace with if expectedValue matches
    private final Value result;        // Holds the outcome (true if replaced, false otherwise)

    public MapReplaceCreator(Value collection, Value key, Value expectedValue, Value newValue, Value result) {
        this.collection = collection;
        this.key = key;
        this.expectedValue = expectedValue;
        this.newValue = newValue;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // Verify the collection value is valid and throws exceptions if needed
        Boolean collectionCheckResult = ExpressionCreatorUtil.checkCollectionValue(collection, solver);
        // A non-null result means the check has already settled this call. That value is returned
        // unchanged, and the map is not touched.
        if (collectionCheckResult != null) {
            return collectionCheckResult;
        }
        // Create a pair representing the key and new value
        Value newPair = Value.builder()
                .ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(key, newValue))
                .build();
        // Clear existing object returned (if any)
        collection.setObjectReturnedUsingReflection(null);
        // Concrete content is edited directly. Without it, the replace is expressed as a rewrite
        // of the Z3 sequence.
        if (collection.getSuggestedContent() != null) {
            List<Value> entries = ((CollectionContent) collection.getSuggestedContent()).getValues();
            // Keys are matched with Value.equals, and only the first matching pair is considered.
            Value existingEntry = entries.stream()
                    .filter(entry -> ((PairContent) entry.getContent()).getKey()
                            .equals(key))
                    .findFirst()
                    .orElse(null);

            if (existingEntry == null) {
                // Key not found in the map
                result.setContent(RegularContent.create(false));
            } else {
                // Key found, check if the value matches expectedValue
                Value existingPairValue = ((PairContent) existingEntry.getContent()).getValue();
                // The stored value must equal expectedValue under Value.equals. Any other value
                // leaves the map unchanged and reports false.
                if (!existingPairValue.equals(expectedValue)) {
                    // Value does not match expectedValue; do not replace
                    result.setContent(RegularContent.create(false));
                } else {
                    // Value matches expectedValue; replace it
                    entries.remove(existingEntry);
                    entries.add(newPair);
                    result.setContent(RegularContent.create(true));
                }
            }
        } else {
            // Symbolic execution path for Z3
            ArraySymbol arraySymbol = solver.createArrayCollectionExpr(collection);
            Expr seq = arraySymbol.getSeq();
            Context ctx = solver.getContext();

            // Search for an existing entry with the given key
            Map.Entry<Integer, Value> existingEntry = arraySymbol.findEntryByKey(key);
            if (existingEntry == null) {
                // Key not found
                result.setContent(RegularContent.create(false));
            } else {
                // Key found
                Integer oldIndex = existingEntry.getKey();
                Value existingPairValue = ((PairContent) existingEntry.getValue().getContent()).getValue();
                if (!existingPairValue.equals(expectedValue)) {
                    // Value does not match expectedValue; do not replace
                    result.setContent(RegularContent.create(false));
                } else {
                    // Value matches expectedValue; replace the entry
                    result.setContent(RegularContent.create(true));

                    // Create the integer constant for the old index
                    IntNum oldIndexNum = ctx.mkInt(oldIndex);
                    // Remove the old entry
                    arraySymbol.removeEntry(oldIndex);

                    // Register the new pair with updated value
                    Integer newIndex = solver.registerPairIndex(newPair, arraySymbol);
                    IntNum newIndexNum = ctx.mkInt(newIndex);

                    // Replace the old index with the new index in the sequence
                    Expr replaced = ctx.mkReplace(
                            seq,
                            ctx.mkUnit(oldIndexNum),
                            ctx.mkUnit(newIndexNum)
                    );
                    arraySymbol.setSeq(replaced);
                }
            }
        }
        // A mismatch is reported through result, not through this return value.
        return true;
    }
}
