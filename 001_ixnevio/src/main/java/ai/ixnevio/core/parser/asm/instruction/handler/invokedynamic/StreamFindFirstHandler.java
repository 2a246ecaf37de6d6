/*
 * Answers a stream findFirst by giving the returned value an Optional content, without running any
 * lambda. When there are items, the first one is copied into a fresh value and its uuid is
 * recorded as not null in the context. Its value type becomes the returned value's generic type if
 * none is set yet. With no items, the Optional wraps a value of type NULL.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.List;

public class StreamFindFirstHandler extends StreamHandler{
    
	@Override
	protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction,
                                                    List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned){
		
		Value val = new Value(IxnevioType.NULL);
		
		String genericValueType = null;
		
		if (!itemValuesToProcess.isEmpty()) {
			val.copyWithCopySuggestedListener(itemValuesToProcess.get(0));
			methodPathBuilderContext.addUuidNotNull(itemValuesToProcess.get(0).getUuid());
			genericValueType = itemValuesToProcess.get(0).getValueType(); // not valid for map
		}

		valueExpectedToBeReturned.setContent(OptionalContent.create(val));
		
		// A generic type that is already set is kept.
		if(valueExpectedToBeReturned.getGenericValueType() == null){
			valueExpectedToBeReturned.setGenericValueType(genericValueType);
		}
		return true;
	}
}
