package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.StringConcatenationInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.ValueObjectConversionUtil;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StringConcatenationInstructionHandler implements InstructionHandler {
    public static final String TAG_PARAMETER = "\u0001";

    @Override
    public void handle(final MethodPathBuilderContext methodPathBuilderContext,
                       final Instruction instruction) {
        StringConcatenationInstruction stringConcatInstruction = (StringConcatenationInstruction) instruction;

        List<Value> parametersValues = stringConcatInstruction.getParameters().stream()
                .map(p -> methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(p, methodPathBuilderContext.getTargetObjectValue()))
                .toList();

        Value resultRealValue = methodPathBuilderContext.getValueCreator()
                .createNewValue(stringConcatInstruction.getResultValue().getClassType(), stringConcatInstruction.getResultValue().getGenericType());
        stringConcatInstruction.getResultValue().setRealValue(resultRealValue);

        boolean allParametersAreFilled = isAllParametersAreFilled(parametersValues);

        String recipe = stringConcatInstruction.getRecipe();
        Iterator<Value> parametersValuesIterator = parametersValues.iterator();

        if (!recipe.isEmpty()) {
            methodPathBuilderContext.addUuidNotNull(resultRealValue.getUuid());
        }

        String[] splits = recipe.split("(?=" + TAG_PARAMETER + ")|(?<=" + TAG_PARAMETER + ")");
        List<Value> parametersValuesWithRecipe = Arrays.stream(splits)
                .map(s -> TAG_PARAMETER.equals(s) ? parametersValuesIterator.next() : ValueCreator.createValueString(s))
                .toList();

        if (allParametersAreFilled) {
            StringBuilder builder = new StringBuilder();
            createStringBuilderFromValue(parametersValuesWithRecipe, builder, "");
            resultRealValue.setContent(RegularContent.create(builder.toString()));
            resultRealValue.setFixed(true);
            resultRealValue.setUuid(null);
        } else {
            methodPathBuilderContext.getZ3ContextManager()
                    .createExpression(new StringConcatExpressionCreator(parametersValuesWithRecipe, resultRealValue));

        }
    }

    private static boolean isAllParametersAreFilled(List<Value> parametersValues) {
        return parametersValues.stream().allMatch(value -> {
            if (!value.isFilled()) return false;
            if (value.getIxnevioType() == IxnevioType.OBJECT) {
                return value.getObjectReturnedUsingReflection() != null;
            }
            return true;
        });
    }

    public void createStringBuilderFromValue(List<Value> parametersValuesWithRecipe, StringBuilder stringBuilder, String separator){
        int listSize = parametersValuesWithRecipe.size();
        for (int i = 0; i < listSize; i++) {
            var value = parametersValuesWithRecipe.get(i);
            var object = ValueObjectConversionUtil.convertValueToObjectCatchingException(value);

            if (object instanceof List<?> objList) {
                stringBuilder.append('[');
                int objListSize = objList.size();
                for (int j = 0; j < objListSize; j++) {
                    var obj = objList.get(j);
                    stringBuilder.append(obj);
                    if (j < objListSize - 1) {
                        stringBuilder.append(", ");
                    }
                }
                stringBuilder.append(']');
            } else {
                stringBuilder.append(object);
                if (i < listSize - 1) {
                    stringBuilder.append(separator);
                }
            }
        }
    }

}
