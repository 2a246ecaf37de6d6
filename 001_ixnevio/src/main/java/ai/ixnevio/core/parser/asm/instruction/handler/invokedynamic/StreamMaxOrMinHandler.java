/*
 * Resolves a stream max or min call into an Optional-content return value by scanning the
 * collected stream items. Empty input yields an Optional wrapping a NULL-typed value, and a single
 * item is returned as is. Otherwise the comparator lambda found among the call's parameters is run
 * through the instruction handler once per remaining item, with the current best and the candidate
 * bound as its two arguments, and its int result decides whether the candidate replaces the best.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;

import java.util.List;

public class StreamMaxOrMinHandler extends StreamHandler {
    @Override
    protected boolean customProcessingOnStreamItems(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstruction methodCallInstruction, List<MethodParameter> parameters, List<Value> itemValuesToProcess, Value valueExpectedToBeReturned) {
        int size = itemValuesToProcess.size();
        if(size == 0){
            valueExpectedToBeReturned.setContent(OptionalContent.create(new Value(IxnevioType.NULL)));
            return true;
        }
        if(size == 1){
            valueExpectedToBeReturned.setContent(OptionalContent.create(itemValuesToProcess.get(0)));
            return true;
        }
        Value found = itemValuesToProcess.get(0);
        // Takes the first parameter whose stack value is an invokedynamic value, that is, the
        // comparator; without one the first item is returned unchanged.
        InvokeDynamicStackValue invokeDynamicStackValue = methodCallInstruction.getParameters().stream().filter(item -> item.getParserStackValue().isInvokeDynamicStackValue()).map(item -> InvokeDynamicStackValue.getInvokeDynamicStackValue(item.getParserStackValue())).findFirst().orElse(null);
        if(invokeDynamicStackValue == null){
            valueExpectedToBeReturned.setContent(OptionalContent.create(found));
            return true;
        }
        // Any method name other than max is treated as min.
        boolean isMax = methodCallInstruction.getMethodName().equals("max");
        for(Value value: itemValuesToProcess){
            if(value.equals(found)){
                continue;
            }
            MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
            // The same instruction object is reused for every comparison, so its two argument
            // values are overwritten before each handle call and its return is read right after.
            // Example for max over 3, 7, 5: compare(3,7) is negative so 7 becomes best, then
            // compare(7,5) is positive so 7 stays.
            methodCallInstructionForInvokeDynamicInstruction.getParameters().get(0).getParserStackValue().setRealValue(found);
            methodCallInstructionForInvokeDynamicInstruction.getParameters().get(1).getParserStackValue().setRealValue(value);
            InstructionHandlerFactory.handle(methodPathBuilderContext,methodCallInstructionForInvokeDynamicInstruction);
            Value returnValue = methodCallInstructionForInvokeDynamicInstruction.getReturnOfMethodCall().getRealValue();
            Integer contentValue = (Integer) returnValue.getContentValue();
            // A null comparator result leaves the current best in place.
            if(contentValue != null && ((isMax && contentValue < 0) || ((!isMax) && contentValue > 0))){
                found = value;
            }
        }
        valueExpectedToBeReturned.setContent(OptionalContent.create(found));
        return true;
    }
}
