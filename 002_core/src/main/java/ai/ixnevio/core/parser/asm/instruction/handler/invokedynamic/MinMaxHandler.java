/*
 * Models min and max by walking the elements and running the comparator lambda's call on the
 * current best and each candidate, then wrapping the winner in an OptionalContent on the result.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;

import java.util.List;

public class MinMaxHandler extends BaseStreamHandler {

    @Override
    protected boolean processElements(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, List<Parameter2> parameters, List<Value> collection, Value result) {
        int collectionSize = collection.size();
        // An empty stream gives an OptionalContent over NULL and a single element gives that
        // element, without running the comparator.
        if (collectionSize == 0) {
            result.setContent(OptionalContent.create(new Value(IxnevioType.NULL)));
            return true;
        }
        if (collectionSize == 1) {
            result.setContent(OptionalContent.create(collection.get(0)));
            return true;
        }
        Value minMaxValue = collection.get(0);
        InvokeDynamicStackValue comparatorStackValue = methodCallInstruction.getParameters().stream().
            filter(p -> p.getParserStackValue().isInvokeDynamic()).
            map(p -> InvokeDynamicStackValue.asInvokeDynamic(p.getParserStackValue())).
            findFirst().orElse(null);
        // Without a lambda argument no comparison is made and the first element is returned.
        if (comparatorStackValue == null) {
            result.setContent(OptionalContent.create(minMaxValue));
            return true;
        }
        boolean max = methodCallInstruction.getMethodName().equals("max");
        for (Value symbolValue : collection) {
            if (symbolValue.equals(minMaxValue)) {
                continue;
            }
            // The comparator's own instruction is reused: its two parameter stack values are
            // overwritten with best and candidate, it is run through InstructionHandlerFactory,
            // and its return is read right after, so these steps must stay in this order.
            MethodCallInstruction compareInstruction = comparatorStackValue.getMethodCallInstruction();
            compareInstruction.getParameters().get(0).getParserStackValue().updateValue(minMaxValue);
            compareInstruction.getParameters().get(1).getParserStackValue().updateValue(symbolValue);

            InstructionHandlerFactory.handle(methodExecutionState, classLoader, compareInstruction);

            Object comparisonContent = compareInstruction.getReturnOfMethodCall().getValue().getContentValue();
            // A comparison without a concrete Integer result returns false and leaves result
            // unset.
            if (!(comparisonContent instanceof Integer)) {
                return false;
            }
            int comparisonValue = (Integer) comparisonContent;
            // For max the candidate wins when compare(best, candidate) is negative, for min when
            // it is positive. Example: max over [3, 7, 5] in natural order: compare(3, 7) < 0
            // picks 7, then compare(7, 5) > 0 keeps 7.
            if ((max && comparisonValue < 0) || (!max && comparisonValue > 0)) {
                minMaxValue = symbolValue;
            }
        }
        result.setContent(OptionalContent.create(minMaxValue));
        return true;
    }
}
