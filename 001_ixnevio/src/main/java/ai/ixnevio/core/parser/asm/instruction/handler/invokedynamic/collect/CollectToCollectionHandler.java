/*
 * Fills the value returned by a collect into a list, set or other collection, typed by the
 * collector's return class and given the source's generic type. With no items the result is tied
 * to the source sequence through a Z3 equality; otherwise the items become suggested content,
 * sorted and deduplicated for a TreeSet, deduplicated in first-seen order for other set types, and
 * copied as is for anything else. Items count as duplicates by concrete value when they have one
 * and by uuid when they do not.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

/**
 * Collects stream items into a list, a set or a sorted set.
 * */
@Slf4j
public class CollectToCollectionHandler implements CollectCollectorHandler {
    private final CollectorContent collectorContent;
    public CollectToCollectionHandler(CollectorContent collectorContent) {
        this.collectorContent = collectorContent;
    }
    @Override
    public boolean handle(MethodPathBuilderContext methodPathBuilderContext, List<Value> itemValuesToProcess, Value originalListValue, Value valueExpectedToBeReturned) {
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.COLLECTION);
        valueExpectedToBeReturned.setValueType(collectorContent.getCollectorReturnClass());
        valueExpectedToBeReturned.setGenericValueType(originalListValue.getGenericValueType());
        //If there are no item values to process then just tell the same list has to be set in return value.
        if(itemValuesToProcess.isEmpty()){
            // The equality constraint is added only when the source has no suggested content; with
            // suggested content the return value gets nothing further here.
            if(originalListValue.getSuggestedContent() == null) {
                specifySequencesToBeEquals(methodPathBuilderContext, originalListValue, valueExpectedToBeReturned);
            }
            return true;
        }
        if("java.util.TreeSet".equals(collectorContent.getCollectorReturnClass())){
            List<Value> sortedDistinctList = getSortedDistinctList(itemValuesToProcess);
            valueExpectedToBeReturned.setSuggestedContent(new CollectionContent(sortedDistinctList));
        }else if(TypeUtil.isSetSubType(collectorContent.getCollectorReturnClass())){
            List<Value> distinctList = getDistinctList(itemValuesToProcess);
            valueExpectedToBeReturned.setSuggestedContent(new CollectionContent(distinctList));
        }else{
            valueExpectedToBeReturned.setSuggestedContent(new CollectionContent(itemValuesToProcess));
        }
        return true;
    }

    /**
     * Builds sequence expressions for both values, lets the return's expressions share the
     * source's related ids before its last expression is read, and adds a constraint that the two
     * last expressions are equal.
     */
    static void specifySequencesToBeEquals(MethodPathBuilderContext methodPathBuilderContext, Value originalListValue, Value valueExpectedToBeReturned) {
        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(originalListValue);
        Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

        SequenceValueExpressions sequenceReturnValueExpressions = z3ContextManager.createSequenceValueExpressions(valueExpectedToBeReturned);
        sequenceReturnValueExpressions.shareSameIdsRelated(sequenceValueExpressions);
        Expr<SeqSort<IntSort>> listExpr2 = sequenceReturnValueExpressions.getLastExpression();

        Context context = z3ContextManager.getContext();
        z3ContextManager.addConstraint(context.mkEq(listExpr1, listExpr2));
    }

    private List<Value> getSortedDistinctList(List<Value> itemValuesToProcess) {
        //Values without a concrete value are kept in order, deduplicated by uuid; concrete ones are sorted after them
        Map<Object,Value> map = new HashMap<>();
        List<Value> sortedDistinctList = new ArrayList<>();
        Set<String> uniqueIds = new HashSet<>();
        TreeSet ts = new TreeSet();
        for(Value v:itemValuesToProcess){
            Object obj = getConcreteValue(v);
            // One concrete value that is not Comparable makes the whole list come back unchanged,
            // neither sorted nor deduplicated, since the TreeSet could not order it.
            if(obj != null &&  !(obj instanceof Comparable)){
                return itemValuesToProcess;
            }
            if(obj != null){
                // Equal concrete values collapse to one TreeSet key, and the map keeps the Value
                // seen last for that key.
                map.put(obj,v);
                ts.add(obj);
            }else{
                //if the uuid is already present then skip it
                if(uniqueIds.contains(v.getUuid())){
                    continue;
                }
                uniqueIds.add(v.getUuid());
                sortedDistinctList.add(v);
            }
        }
        // Concrete values are appended in natural order after the unknown ones. Example: 5,
        // unknown u1, 2, 5, unknown u1 give u1, 2, then the later 5.
        Iterator itr = ts.iterator();
        while(itr.hasNext()){
            sortedDistinctList.add(map.get(itr.next()));
        }
        return sortedDistinctList;
    }

    private List<Value> getDistinctList(List<Value> itemValuesToProcess) {
        List<Value> distinctList = new ArrayList<>();
        Set<Object> uniqueValues = new HashSet<>();
        Set<String> uniqueIds = new HashSet<>();
        for(Value v: itemValuesToProcess){
            Object obj = getConcreteValue(v);
            // Concrete items are deduplicated by content value, keeping the first Value seen;
            // example: 3, 3, unknown y give the first 3 and y.
            if(obj!= null){
                if(!uniqueValues.contains(v.getContentValue())){
                    uniqueValues.add(v.getContentValue());
                    distinctList.add(v);
                }
            }else{
                //if the uuid is already present then skip it
                if(uniqueIds.contains(v.getUuid())){
                    continue;
                }
                uniqueIds.add(v.getUuid());
                distinctList.add(v);
            }
        }
        return distinctList;
    }

    /**
     * Regular content's value comes first, then an object obtained through reflection; null marks
     * the item as having no concrete value, so callers fall back to uuid matching.
     */
    private Object getConcreteValue(Value v) {
        if(v.getContent() instanceof RegularContent){
            return ((RegularContent)v.getContent()).getValue();
        }else if(v.getObjectReturnedUsingReflection() != null){
            return v.getObjectReturnedUsingReflection();
        }
        return null;
    }
}
