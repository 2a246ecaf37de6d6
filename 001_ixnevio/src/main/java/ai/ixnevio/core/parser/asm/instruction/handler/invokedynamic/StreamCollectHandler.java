/*
 * Handles a stream collect call by passing the gathered items to a collector-specific handler
 * instead of running a lambda on each item. The collector comes from the call's first parameter,
 * and its content must be a CollectorContent. CollectHandlerFactory, obtained through the
 * dependency injector, picks the handler, which builds the returned value from the items and the
 * source collection.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect.CollectHandlerFactory;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.List;

public class StreamCollectHandler extends StreamHandler {
	

	@Override
	protected boolean customProcessingOnUnFilledList(MethodPathBuilderContext methodPathBuilderContext,
			MethodCallInstruction methodCallInstruction, Value originalListValue, Value valueExpectedToBeReturned,
			List<Value> itemValuesToProcess) {
		
		// only fill in the known items of a non-empty collection; no item is created for an empty one
		Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
		SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(originalListValue);
		// Returning false makes the base handle go on to customProcessingOnStreamItems even when
		// nothing was added, so an empty collection reaches the collector with an empty item list.
		if(sequenceValueExpressions.getLength() != 0){
			sequenceValueExpressions.fillInRealValuesFromList(itemValuesToProcess);
		}		
		
		return false;
	}

	@Override
	protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                    List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned, Value originalListValue){
		
		Value realReturnCollectionFromParameter = methodCallInstruction.getParameters().get(0).getParserStackValue().getRealValue();
		// A missing real value or content that is not a collector returns false, meaning the
		// collect was not handled here.
		if(realReturnCollectionFromParameter == null){
			return false;
		}
		if(realReturnCollectionFromParameter.getContent() instanceof CollectorContent collectorContent){
			CollectHandlerFactory collectHandlerFactory = DependencyInjector.getInstanceFromInjector(CollectHandlerFactory.class);
			return collectHandlerFactory.getCollectorHandler(collectorContent).handle(methodPathBuilderContext, itemValuesToProcess, originalListValue, valueExpectedToBeReturned);
		}
		return false;
	}


}
