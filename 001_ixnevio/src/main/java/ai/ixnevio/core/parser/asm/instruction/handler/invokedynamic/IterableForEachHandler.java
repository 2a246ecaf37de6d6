/*
 * Runs a forEach lambda once for each item of an iterable's real value, using the shared
 * invokedynamic utility. The items come from the value's suggested collection content when it has
 * some. Otherwise, when the solver sequence for the value reports a length of zero, one new item
 * is created so the lambda still runs once.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.ArrayList;
import java.util.List;

public class IterableForEachHandler{

	public boolean handle(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                          StackValue stackValue){
		
		List<Value> itemValues = new ArrayList<>();
			
		Value listValue = stackValue.getRealValue();
		// Returning false without running anything tells the caller this handler did not apply:
		// there is no real value, or the suggested content is not a collection.
		if(listValue == null){
			return false;
		}
		
		// check if list is filled then no need to fill and handle for only item
		Content suggestedContent = listValue.getSuggestedContent();
		if(suggestedContent != null){
			if(!(suggestedContent instanceof CollectionContent collectionContent)){
				return false;
			}
			itemValues.addAll(collectionContent.getValues());
		} else {
			Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
			SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
			// A null sequence or a nonzero length adds no item, so the lambda is then executed
			// over an empty item list.
			if(sequenceValueExpressions != null && sequenceValueExpressions.getLength() == 0){
				Value itemValue = InvokeDynamicHandlerUtil.createAndAddToListItemValue(
						methodPathBuilderContext, listValue, z3ContextManager, sequenceValueExpressions);			
				itemValues.add(itemValue);
			}
		}
		
		InvokeDynamicHandlerUtil.executeInvokeDynamicForAllItems(methodPathBuilderContext, methodCallInstruction, itemValues);
	
		return true;
	}
}
