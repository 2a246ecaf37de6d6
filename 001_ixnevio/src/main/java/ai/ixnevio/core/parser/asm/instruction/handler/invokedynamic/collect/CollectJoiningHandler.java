/*
 * Evaluates a Collectors.joining collect: the return value becomes a basic value of the
 * collector's return class, holding either a concrete joined string or a symbolic string
 * concatenation. When every item is filled the string is built directly; otherwise the items,
 * prefix, suffix and delimiters are laid out in order and handed to the Z3 context manager as a
 * concat expression tied to the return value.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CollectJoiningHandler implements CollectCollectorHandler {

    private final CollectorContent collectorContent;
    public CollectJoiningHandler(CollectorContent collectorContent) {
        this.collectorContent = collectorContent;
    }

    @Override
    public boolean handle(MethodPathBuilderContext methodPathBuilderContext, List<Value> itemValuesToProcess, Value originalListValue, Value valueExpectedToBeReturned) {
        //joining takes at most three values: delimiter, prefix, suffix
        List<Value> joinParams = collectorContent.getValues();
        Value delimiterValue = null;
        Value prefixValue = null;
        Value suffixValue = null;
        // No parameters means no delimiter, prefix or suffix; one means a delimiter only; more
        // means delimiter, prefix and suffix at positions 0, 1 and 2.
        if(!joinParams.isEmpty()){
            delimiterValue = joinParams.get(0);
            if(joinParams.size() > 1){
                prefixValue = joinParams.get(1);
                suffixValue = joinParams.get(2);
            }
        }
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.BASIC);
        valueExpectedToBeReturned.setValueType(collectorContent.getCollectorReturnClass());
        boolean ifAllItemValuesFilled = itemValuesToProcess.stream().allMatch(Value::isFilled);
        if(ifAllItemValuesFilled){
            // Missing or unknown delimiter, prefix or suffix count as empty strings. Example:
            // items a and b with delimiter comma, prefix [ and suffix ] give [a,b].
            String delimiter = delimiterValue != null && delimiterValue.getContentValue() != null ? (String) delimiterValue.getContentValue(): "";
            String prefix =  (prefixValue != null && prefixValue.getContentValue() != null) ? (String) prefixValue.getContentValue():"";
            String suffix =  (suffixValue != null && suffixValue.getContentValue() != null) ? (String) suffixValue.getContentValue():"";
            // An item with null content reaches the joiner as null, which Collectors.joining
            // writes as the text null.
            valueExpectedToBeReturned.setContent(RegularContent.create(itemValuesToProcess.stream().map(v -> v.getContentValue() == null ? null : v.getContentValue().toString()).collect(Collectors.joining(delimiter,prefix,suffix))));
        }else{
            handleUnFilledListCase(itemValuesToProcess,valueExpectedToBeReturned,delimiterValue,prefixValue,suffixValue,methodPathBuilderContext);
        }
        return true;
    }

    /**
     * Lays the parts out exactly as joining would print them: prefix, first item, then a delimiter
     * before each later item, then suffix. Example: three items with a delimiter and no prefix or
     * suffix give item0, delim, item1, delim, item2.
     */
    private void handleUnFilledListCase(List<Value> itemValuesToProcess, Value valueExpectedToBeReturned, Value delimiterValue, Value prefixValue, Value suffixValue, MethodPathBuilderContext methodPathBuilderContext) {
        List<Value> values = new ArrayList<>();
        if(prefixValue != null){
            values.add(prefixValue);
        }
        if(!itemValuesToProcess.isEmpty()){
            values.add(itemValuesToProcess.get(0));
        }
        //each item after the first is preceded by the delimiter
        if(itemValuesToProcess.size() > 1){
            for(int i=1;i<itemValuesToProcess.size();i++){
                if(delimiterValue != null){
                    values.add(delimiterValue);
                }
                values.add(itemValuesToProcess.get(i));
            }
        }
        if(suffixValue != null){
            values.add(suffixValue);
        }
        //Create a concat expression and set it on return value.
        methodPathBuilderContext.getZ3ContextManager().createExpression(new StringConcatExpressionCreator(values,valueExpectedToBeReturned));
    }
}
