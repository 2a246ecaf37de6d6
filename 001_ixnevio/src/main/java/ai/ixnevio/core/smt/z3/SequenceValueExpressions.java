/*
 * Tracks one list Value as z3 integer-sequence expressions: its first and latest expression, a
 * tracked length, and maps from element IDs and from nth-element expressions to Values. Most
 * methods read each ID entry as a PAIR whose key holds an integer position and whose value holds
 * the element. Lookups search those pairs by element or key, and the set-returning methods compare
 * two instances' pairs. Related IDs sit in a SequenceIdsRelated object that shareSameIdsRelated
 * lets two instances hold in common. The first suggested content is snapshotted at construction so
 * that later edits to the list's suggestion can be detected.
 */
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
import java.util.Map.Entry;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class SequenceValueExpressions {

    private final Value listValue;

    private final Expr<SeqSort<IntSort>> firstExpression;

    private final Content firstSuggestedContent;

    @Setter
    private Expr<SeqSort<IntSort>> lastExpression;

    @Setter
    private int length;

    /**
     * Insertion-ordered, so getIdsList, the value lookups and getEntryOfMapIdsValuesByKey visit
     * IDs in the order they were added, and ties go to the earliest ID.
     */
    private final Map<Integer, Value> mapIdsValuesCurrent = new LinkedHashMap<>();

    /**
     * Keyed by z3 expressions; getValueAtIndex finds entries only when the stored key equals the
     * nth or "+1000" expression it builds.
     */
    private final Map<Expr<IntSort>, Value> mapNthValuesCurrent = new LinkedHashMap<>();

    /**
     * Not final because shareSameIdsRelated points another instance at this object.
     */
    private SequenceIdsRelated sequenceIdsRelated = new SequenceIdsRelated();

    private boolean endOfSequence;

    @Setter
    private boolean useFirstExpressionWhenSolving = false;

    @Setter
    private boolean arrayCreatedInTargetMethod = false;

    public SequenceValueExpressions(Value listValue, Expr<SeqSort<IntSort>> firstExpression, Expr<SeqSort<IntSort>> lastExpression) {
        this.listValue = listValue;
        this.firstExpression = firstExpression;
        this.lastExpression = lastExpression;

        Content suggestedContent = listValue.getSuggestedContent();
        // Snapshot made with copy() for hasChangedFirstSuggestion to compare against; a null
        // suggestion leaves it null.
        this.firstSuggestedContent = suggestedContent == null ? null : suggestedContent.copy();
    }

    public void incrementLength() {
        this.length++;
    }

    public void incrementLengthByN(int n) {
        this.length += n;
    }

    /**
     * Clamps at zero, while the increments have no upper bound.
     */
    public void decrementLength() {
        if(length > 0) {
            this.length--;
        }
    }

    public void decrementLengthByN(int n) {
        // For example, length 2 minus 5 gives -3, which is reset to 0.
        this.length -= n;
        if(length < 0) {
            length = 0;
        }
    }

    public void markEndOfSequence() {
        this.endOfSequence = true;
    }

    public void removeId(Integer key) {
        mapIdsValuesCurrent.remove(key);
    }


    /**
     * Finds the pair entry whose value equals the given value (or has the same content value),
     * preferring the entry with the highest key position.
     * @param value input value
     * @return matching entry, or null if none
     */
    public Entry<Integer, Value> getLastEntryFromMapIdsValuesByValue(Value value) {
        // -1 means no integer position has been recorded yet, so the first match is always taken.
        int pos = -1;
        Entry<Integer, Value> returnEntry = null;
        for(Entry<Integer, Value> entry: mapIdsValuesCurrent.entrySet()) {
            Value v = entry.getValue();
            // TODO: this should be broken into 2 conditions. first checks value equality using .equals(),
            //  and second checks using content value equality.
            if(v.getIxnevioType() == IxnevioType.PAIR &&
                    (value.equals(((PairContent) v.getContent()).getValue())
                            || (value.getContentValue() != null
                            && value.getContentValue().equals(
                                ((PairContent) v.getContent()).getValue().getContentValue())))) {
                // The key's content must be an Integer or null, or the cast fails.
                Integer keyPos = (Integer) ((PairContent)v.getContent()).getKey().getContentValue();
                // A match with a null key is kept only while pos is still -1. For example,
                // matching positions 3, 1, 5 give the entry at 5.
                if((keyPos != null && keyPos > pos) || pos == -1) {
                    pos = keyPos == null ? pos : keyPos;
                    returnEntry = entry;
                }
            }
        }
        return returnEntry;
    }

    public Entry<Integer, Value> getEntryOfMapIdsValuesByKey(Value keyOfPairContent) {
        // Calls equals on the argument, so it must be non-null; returns the earliest-inserted pair
        // whose key Value equals it, or null.
        return mapIdsValuesCurrent.entrySet().stream()
                .filter(entry -> entry.getValue().getIxnevioType() == IxnevioType.PAIR
                        && keyOfPairContent.equals(((PairContent) entry.getValue().getContent()).getKey()))
                .findFirst()
                .orElse(null);
    }


    /**
     * Finds the pair entry whose value equals the given value (or has the same content value),
     * preferring the entry with the lowest key position.
     * @param value input value
     * @return matching entry, or null if none
     */
    public Entry<Integer, Value> getFirstEntryFromMapIdsValuesByValue(Value value) {
        int pos = -1;
        Entry<Integer, Value> returnEntry = null;
        for(Entry<Integer, Value> entry: mapIdsValuesCurrent.entrySet()) {
            Value v = entry.getValue();
            // TODO: this should be broken into 2 conditions. first checks value equality using .equals(),
            //  and second checks using content value equality.
            if(v.getIxnevioType() == IxnevioType.PAIR &&
 (value.equals(((PairContent) v.getContent()).getValue())
                            || (value.getContentValue() != null
                            && value.getContentValue().equals(
                                ((PairContent) v.getContent()).getValue().getContentValue())))) {
                Integer keyPos = (Integer) ((PairContent)v.getContent()).getKey().getContentValue();
                // Mirrors the last-entry search but keeps smaller positions. Positions 3, 1, 5
                // give the entry at 1, and a null-key first match is replaced by the next match.
                if((keyPos != null && keyPos < pos) || pos == -1) {
                    pos = keyPos == null ? pos : keyPos;
                    returnEntry = entry;
                }
            }
        }
        return returnEntry;
    }

    /**
     * Return a list of IDs of the list.
     * @return list of IDs
     */
    public List<Integer> getIdsList() {
        // A fresh list in insertion order, so callers can change it without touching the map.
        return new ArrayList<>(mapIdsValuesCurrent.keySet());
    }

    public void addNewValue(Integer id, Value value) {
        // put replaces any existing value for this ID. The ID is also marked related and stays
        // related after removeId, which only touches the map.
        mapIdsValuesCurrent.put(id, value);
        sequenceIdsRelated.addNewId(id);
    }

    public boolean isIdRelated(Integer id) {
        return sequenceIdsRelated.containsId(id);
    }

    public void addIdRelated(Integer hashCodeEvaluated) {
        // Marks the ID related without adding a value to the map.
        sequenceIdsRelated.addNewId(hashCodeEvaluated);
    }


    public void shareSameIdsRelated(SequenceValueExpressions sequenceValueExpressionsToShareIds) {
        // Merges the other's IDs here, then makes the other share this same set, so later
        // additions through either are seen by both. Any third instance still holding the other's
        // old set keeps that old set.
        this.sequenceIdsRelated.addAllIds(sequenceValueExpressionsToShareIds.sequenceIdsRelated);
        sequenceValueExpressionsToShareIds.sequenceIdsRelated = this.sequenceIdsRelated;
    }


    /**
     * Return the IDs of this sequenceValueExpressions whose value matches a value in the other sequenceValueExpressions.
     * For each value of the other, the last matching entry of this one is taken.
     */
    public Set<Integer> findCommonIdsBasedOnValue(SequenceValueExpressions other) {
        // Each of the other's entries is cast to PairContent. For example, if this has ID 7 at
        // position 0 and ID 9 at position 2, both holding "a", and the other holds "a", the result
        // is {9}.
        List<Integer> otherIds = other.getIdsList();
        Set<Integer> set = new HashSet<>();
        for(Integer otherId: otherIds) {
            Value v = other.getMapIdsValuesCurrent().get(otherId);
            Value realV = ((PairContent) v.getContent()).getValue();
            Entry<Integer, Value> entry = getLastEntryFromMapIdsValuesByValue(realV);
            if(entry != null) {
                set.add(entry.getKey());
            }
        }
        return set;
    }

    /**
     * For IDs from other that are not in mapIdsValuesCurrent:
     *
     * Each such ID k is added to the second returned set. If the key of its pair value (k, v)
     * is also the key of an entry in mapIdsValuesCurrent, for instance label k', then k'
     * is added to the first returned set.
     */

    public List<Set<Integer>> findIdsWithExistingKey(SequenceValueExpressions other) {
        // Index 0 holds the IDs here whose key is reused, and index 1 holds the other's new IDs;
        // both sets are filled after being added.
        List<Set<Integer>> list = new ArrayList<>();

        List<Integer> otherIds = other.getIdsList();

        Set<Integer> existingKeySet = new HashSet<>();

        Set<Integer> toAddSet = new HashSet<>();

        list.add(existingKeySet);
        list.add(toAddSet);

        if(otherIds.isEmpty()) {
            return list;
        }

        // With nothing here to compare, every one of the other's IDs is returned for adding,
        // including those with null values.
        if(mapIdsValuesCurrent.isEmpty()) {
            toAddSet.addAll(otherIds);
            return list;
        }

        // Maps each pair key to its entry; when two entries share a key, the later-inserted one
        // wins.
        Map<Value, Entry<Integer, Value>> mapContent = new HashMap<>();
        for(Entry<Integer, Value> entry: mapIdsValuesCurrent.entrySet()){
            Value v = entry.getValue();
            if(v == null) {
                continue;
            }
            PairContent pc = (PairContent)v.getContent();
            mapContent.put(pc.getKey(), entry);
        }
        for(Integer id: otherIds) {
            Value v = other.getMapIdsValuesCurrent().get(id);
            // IDs already present here are skipped even when their key matches. Example: here
            // {1:(k0,a)}, other {1:(k0,a), 2:(k0,b), 3:(k1,c)} gives [{1}, {2,3}].
            if(!mapIdsValuesCurrent.containsKey(id) && v != null) {
                PairContent pc = (PairContent) v.getContent();
                if(mapContent.containsKey(pc.getKey())) {
                    Entry<Integer, Value> entry = mapContent.get(pc.getKey());
                    existingKeySet.add(entry.getKey());
                }
                toAddSet.add(id);
            }
        }
        return list;
    }


    public Set<Integer> getIdsWithValueNotAlreadyIn(SequenceValueExpressions sequenceValueExpressions) {
        Set<Integer> ids = new HashSet<>();
        // Compares elements only through Value equals and hashCode, without the content-value
        // fallback that the entry lookups use.
        Map<Value, Integer> valueToIdMap = sequenceValueExpressions.constructValueToIdMap();
        Set<Value> values = valueToIdMap.keySet();
        for (Entry<Integer, Value> entry: mapIdsValuesCurrent.entrySet()) {
            Value v = ((PairContent)entry.getValue().getContent()).getValue();
            if (!values.contains(v)) {
                ids.add(entry.getKey());
            }
        }

        return ids;
    }

    public void fillInRealValuesFromList(List<Value> valueList) {
        // Appends each pair's element to the caller's list in insertion order.
        for(Entry<Integer, Value> entry: mapIdsValuesCurrent.entrySet()){
            Value v = ((PairContent)entry.getValue().getContent()).getValue();
            valueList.add(v);
        }
    }

    public Value getValueAtIndex(IntExpr indexExpression, Context context) {
        // Elements are identified by nth(firstExpression, index), even when lastExpression has
        // moved on.
        Expr<IntSort> intSortNth = context.mkNth(firstExpression, indexExpression);
        if(!mapNthValuesCurrent.containsKey(intSortNth)) {
            return null;
        }
        Value value = mapNthValuesCurrent.get(intSortNth);
        Expr<SeqSort<IntSort>> expr = this.firstExpression;
        int count = 0;
        while(true){
            // Follows a chain in which each newer value is stored under the previous key plus
            // 1000. If nth(s,i) maps to A and nth(s,i)+1000 maps to B, but no key exists one step
            // further, B is returned.
            ArithExpr<IntSort> intNewValueExpression = context.mkAdd(intSortNth, context.mkInt(1000));
            SeqExpr<IntSort> newListExpr = context.mkReplace(expr, context.mkUnit(intSortNth), context.mkUnit(intNewValueExpression));
            if(!mapNthValuesCurrent.containsKey(intNewValueExpression)){
                return value;
            }
            // Gives up with a warning after more than 100 links and returns the value reached so
            // far.
            if(count++ > 100) {
                log.warn("Array value depth > 100, likely an error. Please check");
                return value;
            }
            intSortNth = intNewValueExpression;
            expr = newListExpr;
            value = mapNthValuesCurrent.get(intNewValueExpression);
        }
    }

    /**
     * Elements equal under equals collapse, so each one maps to its last-inserted ID.
     */
    Map<Value, Integer> constructValueToIdMap() {
        Map<Value, Integer> valueToIdMap = new HashMap<>();
        for(Entry<Integer, Value> entry: mapIdsValuesCurrent.entrySet()){
            Value v = ((PairContent)entry.getValue().getContent()).getValue();
            valueToIdMap.put(v, entry.getKey());
        }
        return valueToIdMap;
    }

    public boolean hasNotChangedExpression() {
        // lastExpression must be non-null, whether it came from the constructor or the setter.
        return lastExpression.equals(firstExpression);
    }

    public boolean hasChangedFirstSuggestion() {
        // Returns false when no suggestion existed at construction.
        return firstSuggestedContent != null && !firstSuggestedContent.hasSameContent(listValue.getSuggestedContent());
    }
}
