package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.StringConcatenationInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class InvokeDynamicStringConcatHandler implements InstructionHandler {

    public static final String PLACEHOLDER = "\u0001";

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction ins) {
        StringConcatenationInstruction instruction = (StringConcatenationInstruction) ins;
        List<Value> stringValues = instruction.getParameters().stream().map(
                s -> methodExecutionState.getValueCreator().createValueFromParserStackValue(s)
        ).toList();
        Value resultValue = methodExecutionState.getValueCreator().createNewValue(
                instruction.getResultValue().getClassType(),
                instruction.getResultValue().getGenericType()
        );
        instruction.getResultValue().updateValue(resultValue);

        boolean allValuesAreKnown = stringValues.stream().allMatch(Value::isFilled);
        String recipe = instruction.getRecipe();
        Iterator<Value> valueIterator = stringValues.iterator();
        if (recipe.length() > 0) {
            methodExecutionState.addProcessedMethod(resultValue.getUuid());
        }
        List<Value> values = Arrays.stream(recipe.split("")).map(s ->
                PLACEHOLDER.equals(s) ? valueIterator.next() : ValueCreator.createValueString(s)
        ).toList();
        if (allValuesAreKnown) {
            StringBuilder sb = new StringBuilder();
            appendValues(values, sb, "");
            resultValue.setContent(RegularContent.create(sb.toString()));
            resultValue.setFixed(true);
            resultValue.setUuid(null);
        } else {
            methodExecutionState.getSmtSolver().addExpressionCreator(new StringConcatExpressionCreator(values, resultValue));
        }

    }

    public void appendValues(List<Value> list, StringBuilder sb, String delim) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Object value = list.get(i).getContentValue();
            if (value instanceof List) {
                sb.append('[');
                appendValues((List<Value>) value, sb, ", ");
                sb.append(']');
            } else {
                sb.append(value);
                if (i < size - 1) {
                    sb.append(delim);
                }
            }
        }
    }
}
