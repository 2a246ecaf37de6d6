/*
 * Computes the boolean result of a stream anyMatch, allMatch or noneMatch. It reuses
 * StreamHandler's item gathering and then judges the predicate result for each item. The
 * five-argument handle stores the match type in a field before it delegates to the inherited
 * handle, so both overridden hooks read the type set by that call on the same instance. For
 * anyMatch the items are run one at a time and the run stops at the first true result. The other
 * two types run every item through the base path.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class StreamAnyOrAllOrNoneMatchHandler extends StreamHandler {
    
	/**
	 * This field is shared across calls on this instance; when only the inherited four-argument
	 * handle is used, it keeps whatever the last call set, or null.
	 */
	private StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE type;

	public static enum MATCH_TYPE {
		ANY_MATCH,ALL_MATCH,NONE_MATCH
	}

	public boolean handle(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                          StackValue stackValue, Value valueExpectedToBeReturned, MATCH_TYPE type){
		this.type = type;
		return this.handle(methodPathBuilderContext, methodCallInstruction, stackValue, valueExpectedToBeReturned);
	}

	@Override
	protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext,
			Value valueExpectedToBeReturned, List<Pair<Value, Value>> itemValuesResult) {
		
		// handle result into content and add to valueExpectedToBeReturned
		
		List<Value> filteredValues = itemValuesResult.stream()
		.filter(p -> (Boolean.TRUE.equals(p.getRight().getContentValue())))
		.map(Pair::getLeft).toList();
		
		// Only results whose content is Boolean.TRUE count as matches. Example: results true,
		// false, true give 2 of 3, so anyMatch is true, allMatch false and noneMatch false. With
		// no items, anyMatch is false and the other two are true.
		if(type == StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE.ANY_MATCH){
			valueExpectedToBeReturned.setContent(RegularContent.create(!filteredValues.isEmpty()));
		} else if(type == StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE.ALL_MATCH){
			valueExpectedToBeReturned.setContent(RegularContent.create(filteredValues.size() == itemValuesResult.size()));
		} else {
			valueExpectedToBeReturned.setContent(RegularContent.create(filteredValues.isEmpty()));
		}	
		
		return true;
	}

	@Override
	protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                    List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned){
		if(type == StreamAnyOrAllOrNoneMatchHandler.MATCH_TYPE.ANY_MATCH){
			return customProcessingOnStreamItemsForAnyMatchType(methodPathBuilderContext, methodCallInstruction, itemValuesToProcess, valueExpectedToBeReturned);
		}
		return super.customProcessingOnStreamItems(methodPathBuilderContext, methodCallInstruction, parameters, itemValuesToProcess, valueExpectedToBeReturned);
	}

	private boolean customProcessingOnStreamItemsForAnyMatchType(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                                 List<Value> itemValuesToProcess, Value valueExpectedToBeReturned){
		List<Pair<Value, Value>> itemValuesResult = new ArrayList<>();

		// Example: for items a, b, c where b's lambda returns true, c is never executed, and only
		// the pairs for a and b reach the result check.
		for(Value itemValueToProcess : itemValuesToProcess){
			List<Pair<Value, Value>> resultOfInvokeDynamic = InvokeDynamicHandlerUtil.executeInvokeDynamicForAllItems(methodPathBuilderContext, methodCallInstruction, List.of(itemValueToProcess));
			if(resultOfInvokeDynamic.isEmpty()){
				continue;
			}
			itemValuesResult.addAll(resultOfInvokeDynamic);
			// Pair.getValue is the right side, the lambda's result for this item.
			Value resultValue = resultOfInvokeDynamic.get(0).getValue();
			if(resultValue != null && Boolean.TRUE.equals(resultValue.getContentValue())){
				break;
			}
		}

		return handleReturnForSpecificMethod(methodPathBuilderContext, valueExpectedToBeReturned, itemValuesResult);
	}

}
