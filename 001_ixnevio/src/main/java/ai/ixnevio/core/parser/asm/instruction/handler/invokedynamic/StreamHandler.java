/*
 * Base of the stream operation handlers, with hooks that subclasses override. handle resolves the
 * collection behind a stream's real value and gathers its items. When the collection has no
 * suggested content, customProcessingOnUnFilledList runs first. Then the six-argument
 * customProcessingOnStreamItems runs; by default it drops the source list and calls the
 * five-argument form. That form executes the lambda once per item and passes the (item, result)
 * pairs to handleReturnForSpecificMethod. The default hooks fit forEach, which returns nothing,
 * and the boolean result tells the caller whether the call was handled.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class StreamHandler {
	
	public boolean handle(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                          StackValue stackValue, Value valueExpectedToBeReturned){
		return handle(methodPathBuilderContext, methodCallInstruction, stackValue, null, valueExpectedToBeReturned);
	}

	public boolean handle(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                          StackValue stackValue, List<MethodParameter> parameters, Value valueExpectedToBeReturned){

		// getRealValue is read here without a null check, so the stack value must carry a real
		// value.
		stackValue.setGenericType(stackValue.getRealValue().getGenericValueType()); // copying generic type from real value who is owner
		
		List<Value> itemValuesToProcess = new ArrayList<>();
		
		if(stackValue.getRealValue().getContent() instanceof StreamContent streamContent){
			
			Value originalListValue = streamContent.getCollectionValue();
			// A stream with no collection value counts as handled, and the return value is left
			// untouched.
			if(originalListValue == null){
				return true;
			}
			
			// A NULL collection is passed on as the returned stream only when the expected return
			// type is a stream; in either case no lambda runs.
			if(originalListValue.getIxnevioType() == IxnevioType.NULL){
				if(TypeUtil.isStream(valueExpectedToBeReturned.getValueType())) {
					valueExpectedToBeReturned.setContent(new StreamContent(originalListValue));
				}					
				return true;
			}
			
			// in case of empty list we add one item and call the invokedynamic method
			if(originalListValue.getSuggestedContent() != null){
				// Items that are already known are used as they are, and the hook for unfilled
				// lists does not run.
				CollectionContent collectionContent = (CollectionContent) originalListValue.getSuggestedContent();				
				itemValuesToProcess.addAll(collectionContent.getValues());
			} else {
				
				if(originalListValue.getUuid() == null){
					return false; // collection without uuid is not filled by default
				}
				
				// A hook that returns true ends handling here as handled. The default hook and the
				// collect hook both return false, so item processing follows.
				if(customProcessingOnUnFilledList(methodPathBuilderContext, methodCallInstruction, originalListValue,
						valueExpectedToBeReturned, itemValuesToProcess)){
					return true;
				}
			}
	
			return customProcessingOnStreamItems(methodPathBuilderContext, methodCallInstruction, parameters,
					itemValuesToProcess, valueExpectedToBeReturned, originalListValue);
		}
		return false;
	}
	
	protected boolean customProcessingOnUnFilledList(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                     Value originalListValue, Value valueExpectedToBeReturned, List<Value> itemValuesToProcess){

		// create collection from parameter's item to original collection, in case of empty collection
		// we create one item of collection and call Stream.filter's lambda expression with one item
		Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
		SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(originalListValue);
	
		// With a length of zero, exactly one created item is added, so the lambda still runs once,
		// for example the filter lambda on an empty list. Otherwise the item list is handed to
		// fillInRealValuesFromList.
		if(sequenceValueExpressions.getLength() == 0) {
			Value itemValue = customCreateValueOnIfAddedCase(methodPathBuilderContext, originalListValue, sequenceValueExpressions);
			itemValuesToProcess.add(itemValue);
		} else {				
			sequenceValueExpressions.fillInRealValuesFromList(itemValuesToProcess);
		}
		return false;
	}
	
	protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                    List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned, Value originalListValue){
		// The source list is dropped here; collect overrides this six-argument form because it
		// needs that list.
		return customProcessingOnStreamItems(methodPathBuilderContext, methodCallInstruction, parameters, itemValuesToProcess, valueExpectedToBeReturned);
	}

	protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                    List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned){

		// Each pair holds the item on the left and the lambda's result value on the right; the
		// overrides read the right side's content.
		List<Pair<Value, Value>> itemValuesResult = InvokeDynamicHandlerUtil.executeInvokeDynamicForAllItems(methodPathBuilderContext, methodCallInstruction, itemValuesToProcess);
		return handleReturnForSpecificMethod(methodPathBuilderContext, valueExpectedToBeReturned, itemValuesResult);
	}
	
	// override for each method which return any value
	protected boolean handleReturnForSpecificMethod(MethodPathBuilderContext methodPathBuilderContext,
													Value valueExpectedToBeReturned, List<Pair<Value, Value>> itemValuesResult){
		// Returning true without setting the return value gives the forEach behavior; filter,
		// match, dropWhile and flatMap override this to build their results.
		return true;
	}
	
	// override for filter case when no item in list then we wold not able to call filter method in next step
	protected Value customCreateValueOnIfAddedCase(MethodPathBuilderContext methodPathBuilderContext,
                                                   Value originalListValue, SequenceValueExpressions sequenceValueExpressions){
		
		Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
		// FlatMap overrides this hook so that a list-shaped item is created instead.
		return InvokeDynamicHandlerUtil.createAndAddToListItemValue(methodPathBuilderContext, originalListValue, z3ContextManager, sequenceValueExpressions);
	}
}
