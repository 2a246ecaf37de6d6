package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a Z3 sequence expression, associated with a source Value.
 *
 * <p>Tracks the mapping between concrete integer indices and Values, and between symbolic
 * Z3 index expressions and Values.
 */
public class ArraySymbol {
    private static final Logger logger = LoggerFactory.getLogger(ArraySymbol.class);

    /**
     * Original source Values
     */
    private final Value value;

    /**
     * Original input sequence that was created from the original source Value.
     */
    private final Expr<SeqSort<IntSort>> initialSeq;
    /**
     * A copy of the Value's suggestedContent
     */
    private final Content suggestedCopy;
    /**
     * Latest Z3 sequence expression
     */
    private Expr<SeqSort<IntSort>> seq;
    /**
     * Depth of the expression chain
     */
    private int depth;
    /**
     * Concrete index to symbolic Value mapping
     */
    private final Map<Integer, Value> entries = new LinkedHashMap<>();
    /**
     * Mapping between integer Z3 expressions and the Values associated with the corresponding key
     */
    private final Map<Expr<IntSort>, Value> expressionValues = new LinkedHashMap<>();

    /**
     * Set containing the unique ids of the entries within this ArraySymbol
     */
    private IntSet ids = new IntSet();
    /**
     * Has the sequence been modified?
     */
    private boolean modified;
    /**
     * Whether the array has been closed
     */
    private boolean closed = false;

    public ArraySymbol(Value value, Expr<SeqSort<IntSort>> initialSeq, Expr<SeqSort<IntSort>> seq) {
        this.value = value;
        this.initialSeq = initialSeq;
        this.seq = seq;
        // Create a copy of the Value's suggestedContent
        Content content = value.getSuggestedContent();
        // Snapshot taken once here; isContentChanged later compares against it, so later edits to
        // the Value's suggested content can be detected.
        this.suggestedCopy = content == null ? null : content.copy();
    }

    /**
     * Increment operation depth by one.
     */
    public void incrementDepth() {
        depth++;
    }

    /**
     * Increase operation depth by the given amount.
     */
    public void addDepth(int amount) {
        depth += amount;
    }

    /**
     * Decrement operation depth if greater than zero.
     */
    public void decrementDepth() {
        // Floors at zero, like subtractDepth; addDepth has no matching bound.
        if (depth > 0) depth--;
    }

    /**
     * Subtract a given amount from operation depth (minimum 0).
     */
    public void subtractDepth(int amount) {
        // Clamped to zero, so subtracting 5 from a depth of 3 leaves 0.
        depth -= amount;
        if (depth < 0) depth = 0;
    }

    /**
     * Mark the sequence as modified.
     */
    public void markModified() {
        this.modified = true;
    }

    /**
     * Remove the entry corresponding to a given key.
     */
    public void removeEntry(Integer key) {
        // Only the entry is dropped; the key stays in ids, so isTracked still returns true for it.
        entries.remove(key);
    }

    /**
     * Retrieve the entry with the largest key corresponding to the given value.
     *
     * @param value input Value
     * @return corresponding Map.Entry, null otherwise
     */
    public Map.Entry<Integer, Value> findMaxEntryByValue(Value value) {
        // A pair matches when its value equals the argument or holds an equal non-null content
        // value. The key is read from the pair's own key content, which must be an Integer.
        int maxId = -1;
        Map.Entry<Integer, Value> maxValue = null;
        for (Map.Entry<Integer, Value> entry : entries.entrySet()) {
            Value v = entry.getValue();
            if (v.getIxnevioType() == IxnevioType.PAIR && (value.equals(((PairContent) v.getContent()).getValue())
                    || (value.getContentValue() != null && value.getContentValue().equals(((PairContent) v.getContent()).getValue().getContentValue())))) {
                Integer key = (Integer) ((PairContent) v.getContent()).getKey().getContentValue();
                // While maxId is -1 the first match is taken even with a null key; after that only
                // a larger non-null key replaces it. Pairs keyed 2 and 5 yield the key-5 entry.
                if ((key != null && key > maxId)
                        || maxId == -1) {
                    maxValue = entry;
                    maxId = (key == null ? maxId : key);
                }
            }
        }
        return maxValue;
    }

    /**
     * Find the first entry in an ArraySymbol with a key that matches the one on the provided input Value.
     *
     * @param value input Value
     * @return corresponding Map.Entry if found, null otherwise
     */
    public Map.Entry<Integer, Value> findEntryByKey(Value value) {
        // Compares against the pair key Value, not the map index; the first match in insertion
        // order wins.
        return entries.entrySet().stream()
                .filter(entry ->
                        entry.getValue().getIxnevioType() == IxnevioType.PAIR
                                && value.equals(((PairContent) entry.getValue().getContent()).getKey()))
                .findFirst().orElse(null);
    }

    /**
     * Find the entry with the smallest key matching the provided input Value.
     *
     * @param value input Value
     * @return corresponding Map.Entry if found, null otherwise
     */
    public Map.Entry<Integer, Value> findMinEntryByValue(Value value) {
        int minId = -1;
        Map.Entry<Integer, Value> minValue = null;
        for (Map.Entry<Integer, Value> entry : entries.entrySet()) {
            Value v = entry.getValue();
            if (v.getIxnevioType() == IxnevioType.PAIR && (value.equals(((PairContent) v.getContent()).getValue())
                    || (value.getContentValue() != null && value.getContentValue().equals(((PairContent) v.getContent()).getValue().getContentValue())))) {
                Integer key = (Integer) ((PairContent) v.getContent()).getKey().getContentValue();
                // The first match is taken while minId is -1; a later match replaces it only with
                // a non-null key below minId.
                if ((key != null && key < minId)
                        || minId == -1) {
                    minValue = entry;
                    minId = (key == null ? minId : key);
                }
            }
        }
        return minValue;
    }

    /**
     * Get a list of keys currently in the mapping.
     *
     * @return list of keys
     */
    public List<Integer> getKeys() {
        // A copy, so callers may change entries while iterating the result.
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Insert or update a mapping from a given index to a Value.
     *
     * @param key   integer index
     * @param value corresponding Value
     */
    public void putEntry(Integer key, Value value) {
        this.entries.put(key, value);
        // Every inserted key is also recorded as tracked; ids may be shared with other
        // ArraySymbols.
        this.ids.add(key);
    }

    /**
     * Check if a given unique Map.Entry ID is tracked by this ArraySymbol.
     *
     * @param id unique identifier for a Map.Entry
     * @return true if the id is tracked, false otherwise
     */
    public boolean isTracked(Integer id) {
        return ids.contains(id);
    }

    /**
     * Track an id.
     *
     * @param id id to track
     */
    public void track(Integer id) {
        ids.add(id);
    }

    /**
     * Share the ids between two ArraySymbols.
     * must be performed when one is cloned from the other and any further operations are applied to
     * the clone
     *
     * @param other ArraySymbol.
     */
    public void shareIds(ArraySymbol other) {
        ids.addAll(other.ids);
        // Merges the other's ids into this set, then makes the other use the same instance, so
        // later tracking on either is visible to both.
        other.ids = ids;
    }

    /**
     * Identify the keys in this ArraySymbol matching values in another.
     *
     * @param other another ArraySymbol
     * @return corresponding keys if any exist
     */
    public Set<Integer> matchingKeys(ArraySymbol other) {
        List<Integer> keys = other.getKeys();
        Set<Integer> matchingKeys = new HashSet<>();
        for (Integer key : keys) {
            // Each value of the other array is matched here via findMaxEntryByValue, so only the
            // highest-keyed match per value is reported.
            Map.Entry<Integer, Value> entry = findMaxEntryByValue(((PairContent) other.getEntries().get(key).getContent()).getValue());
            if (entry != null) {
                matchingKeys.add(entry.getKey());
            }
        }
        return matchingKeys;
    }

    /**
     * Compute the indices where differences exist between two arrays symbols
     *
     * @param other another ArraySymbol
     * @return a tuple of two sets (indices in this array with elements replaced in the 'other' array,
     * indices in the 'other' array where differences exist)
     */
    public List<Set<Integer>> diffIndices(ArraySymbol other) {
        // Index 0 holds keys of this array whose pair key reappears in the other under a new
        // index; index 1 holds keys present only in the other.
        List<Set<Integer>> indices = new ArrayList<>();
        List<Integer> keys = other.getKeys();
        Set<Integer> replacedKeysThis = new HashSet<>();
        Set<Integer> keysInThatNotInThis = new HashSet<>();
        indices.add(replacedKeysThis);
        indices.add(keysInThatNotInThis);
        // Empty other: both sets stay empty. Empty this: every key of the other lands in the
        // second set.
        if (keys.isEmpty()) {
            return indices;
        } else if (entries.isEmpty()) {
            keysInThatNotInThis.addAll(keys);
            return indices;
        }
        Map<Value, Map.Entry<Integer, Value>> thisEntriesCopy = new HashMap<>();
        for (Map.Entry<Integer, Value> entry : this.entries.entrySet()) {
            Value mapEntryValue = entry.getValue();
            if (mapEntryValue == null) {
                continue;
            }
            // Keyed by the pair key Value; if two entries share one, the later in insertion order
            // wins.
            thisEntriesCopy.put(((PairContent) mapEntryValue.getContent()).getKey(), entry);
        }
        for (Integer key : keys) {
            Value value = other.getEntries().get(key);
            // Example: this has {0: (k,a)}, other has {3: (k,b)}; key 0 goes to the first set and
            // key 3 to the second.
            if (!entries.containsKey(key) && value != null) { // No existing key, does a matching value exist in 'this'?
                PairContent mapValue = (PairContent) value.getContent();
                if (thisEntriesCopy.containsKey(mapValue.getKey())) {
                    replacedKeysThis.add(thisEntriesCopy.get(mapValue.getKey()).getKey());
                }
                keysInThatNotInThis.add(key);
            }
        }
        return indices;
    }

    /**
     * Determine which keys are not matched in the other array.
     *
     * @param other ArraySymbol to compare with
     * @return set of unmatched keys
     */
    public Set<Integer> unmatchedKeys(ArraySymbol other) {
        Set<Integer> unmatchedKeys = new HashSet<>();
        // Only the value set is used, so duplicate values in the other array count once.
        Set<Value> otherValues = other.buildValueIndex().keySet();
        // Check for unmatched keys between the keySets of this array and the other
        for (Map.Entry<Integer, Value> mapEntry : entries.entrySet()) {
            Value unmatchedValue = mapEntry.getValue();
            if (!otherValues.contains(((PairContent) unmatchedValue.getContent()).getValue())) {
                unmatchedKeys.add(mapEntry.getKey());
            }
        }
        return unmatchedKeys;
    }

    /**
     * Collect all values associated with this array
     *
     * @param values a list in which to gather values
     */
    public void collectValues(List<Value> values) {
        for (Map.Entry<Integer, Value> entry : entries.entrySet()) {
            values.add(((PairContent) entry.getValue().getContent()).getValue());
        }
    }

    /**
     * Retrieve the Value stored at a specific symbolic index.
     *
     * @param index   symbolic integer expression
     * @param context Z3 context
     * @return corresponding Value, null if not found
     */
    public Value readElement(IntExpr index, Context context) {
        // Values are looked up under nth(initialSeq, index), then under that key plus 1000, plus
        // 1000 again, and so on.
        Expr loopExpr = context.mkNth(this.initialSeq, index);

        // If there are no matching ids in this array
        if (!expressionValues.containsKey(loopExpr)) return null;
        Value currentValue = expressionValues.get(loopExpr);
        // Example: for key e the chain is e, e + 1000, (e + 1000) + 1000; the value under the last
        // present key is returned.
        int loopIndex = 1000;
        Expr template = this.initialSeq;
        int i = 0;
        // Follow the chain of offset expressions to find the latest value stored for the index.
        while (true) {
            // Lookup relies on Expr equality, so this rebuilt term must match the stored key term.
            ArithExpr nextLoopExpr = context.mkAdd(loopExpr, context.mkInt(loopIndex));
            SeqExpr nextTemplate = context.mkReplace(template, context.mkUnit(loopExpr), context.mkUnit(nextLoopExpr));
            // If the id has no value in the map, return the current value
            if (!expressionValues.containsKey(nextLoopExpr)) {
                return currentValue;
            } else if (i++ > 100) {
                logger.warn("Array value depth > 100, likely an error. Please check");
                return currentValue;
            }
            // Update the loop expression and replacement sequence
            loopExpr = nextLoopExpr;
            template = nextTemplate;
            currentValue = expressionValues.get(nextLoopExpr);
        }
    }

    /**
     * Build a reverse index from values to their corresponding keys.
     *
     * @return map from Value to integer key
     */
    Map<Value, Integer> buildValueIndex() {
        Map<Value, Integer> valueIndex = new HashMap<>();
        for (Map.Entry<Integer, Value> entry : entries.entrySet()) {
            // If two entries share a value, the later key in insertion order is kept.
            valueIndex.put(((PairContent) entry.getValue().getContent()).getValue(), entry.getKey());
        }
        return valueIndex;
    }

    /**
     * Is the ArraySymbol's current sequence still its initial sequence?
     *
     * @return whether the sequence is unchanged
     */
    public boolean isInitial() {
        return seq.equals(initialSeq);
    }

    public boolean isContentChanged() {
        // True only when a snapshot exists and it differs from both the current suggested content
        // and the current content.
        return suggestedCopy != null
                && !suggestedCopy.hasSameContent(value.getSuggestedContent())
                && !suggestedCopy.hasSameContent(value.getContent());
    }

    public Value getValue() {
        return value;
    }

    public Expr<SeqSort<IntSort>> getInitialSeq() {
        return initialSeq;
    }

    public Content getSuggestedCopy() {
        return suggestedCopy;
    }

    public Expr<SeqSort<IntSort>> getSeq() {
        return seq;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Returns the live map, so callers' changes affect this symbol.
     */
    public Map<Integer, Value> getEntries() {
        return entries;
    }

    public Map<Expr<IntSort>, Value> getExpressionValues() {
        return expressionValues;
    }

    public IntSet getIds() {
        return ids;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setSeq(Expr<SeqSort<IntSort>> seq) {
        this.seq = seq;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
