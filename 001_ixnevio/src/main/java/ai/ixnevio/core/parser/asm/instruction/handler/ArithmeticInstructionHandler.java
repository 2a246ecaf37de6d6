/*
 * Evaluates a binary arithmetic instruction while building a path. Operands become Values, chars
 * with a known character become ints, and a fresh result Value is placed on the result stack
 * value. When both operands are numeric and filled, the result is computed with BigDecimal and
 * stored as fixed content. When both are numeric but one is not filled, a Z3 expression links the
 * operands and the result.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.ArithmeticInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.ArithmeticExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.math.BigDecimal;
import java.math.MathContext;

public class ArithmeticInstructionHandler implements InstructionHandler{
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        ArithmeticInstruction arithmeticInst = (ArithmeticInstruction) instruction;
        Value value1 = methodPathBuilderContext.getValueCreator()
                            .createValueFromParserStackValue(arithmeticInst.getValue1(), methodPathBuilderContext.getTargetObjectValue());
        Value value2 = methodPathBuilderContext.getValueCreator()
                            .createValueFromParserStackValue(arithmeticInst.getValue2(), methodPathBuilderContext.getTargetObjectValue());
        Value resultRealValue = methodPathBuilderContext.getValueCreator()
                .createNewValue(arithmeticInst.getResultValue().getClassType(),  arithmeticInst.getResultValue().getGenericType());

        //set to stackValue the real value
        arithmeticInst.getResultValue().setRealValue(resultRealValue);

        // This runs before the value types are read below, so a converted char is seen with type
        // int.
        treatFilledCharacterValues(value1);
        treatFilledCharacterValues(value2);

        String valueTypeValue1 = value1.getValueType();

        if (TypeUtil.isNumber(valueTypeValue1) && TypeUtil.isNumber(value2.getValueType())) {
            if (value1.isFilled() && value2.isFilled()) {
                Number realValue1 = (Number) value1.getContentValue();
                Number realValue2 = (Number) value2.getContentValue();
                // A filled operand whose content is null gets neither a computed result nor a Z3
                // expression.
                if (realValue1 != null && realValue2 != null) {


                    Content realValue = createRealValue(methodPathBuilderContext, valueTypeValue1, realValue1, realValue2, arithmeticInst.getType());

                    if (realValue != null) {
                        resultRealValue.setContent(realValue);
                        // The result becomes fixed content with a null uuid. A null from
                        // createRealValue leaves the result as the plain new value.
                        resultRealValue.setFixed(true);
                        resultRealValue.setUuid(null);
                    }
                }
            }
            else {
                methodPathBuilderContext.getZ3ContextManager().createExpression(
                        new ArithmeticExpressionCreator(arithmeticInst.getType(), value1, value2, resultRealValue)
                );
            }

        }
    }

    Content createRealValue(MethodPathBuilderContext methodPathBuilderContext, String valueType, Number realValue1, Number realValue2, ArithmeticInstruction.Type type) {
        try {
            // Going through toString uses the decimal text, so a double 0.1 becomes exactly 0.1
            // rather than its binary expansion. NaN or Infinity produce text that BigDecimal
            // cannot parse, which ends in the catch below.
            BigDecimal bigDecimalValue1 = new BigDecimal(realValue1.toString());
            BigDecimal bigDecimalValue2 = new BigDecimal(realValue2.toString());
            BigDecimal bigDecimalResult = callOperationForBigDecimal(type, bigDecimalValue1, bigDecimalValue2);

            return InstructionHandlerUtil.createContentForBigDecimal(valueType, bigDecimalResult);

        }
        catch (NumberFormatException ex) {
            // The failure is reported to the Z3 context manager instead of being thrown, and null
            // tells the caller to leave the result unset.
            methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.NUMBER_FORMAT_EXCEPTION, ex.getMessage());
        }
        return null;
    }

    BigDecimal callOperationForBigDecimal(ArithmeticInstruction.Type type, BigDecimal bigDecimalValue1, BigDecimal bigDecimalValue2) {
        return switch (type) {
            case ADD -> bigDecimalValue1.add(bigDecimalValue2);
            case SUBTRACT -> bigDecimalValue1.subtract(bigDecimalValue2);
            case MULTIPLY -> bigDecimalValue1.multiply(bigDecimalValue2);
            case DIVIDE -> {
                if (bigDecimalValue2.compareTo(BigDecimal.ZERO) == 0) {
                    bigDecimalValue2 = new BigDecimal("0.0000001");//New BigDecimal to avoid getting ArithmeticException
                }

                // DECIMAL64 rounds to 16 significant digits, so 1 divided by 3 gives
                // 0.3333333333333333. With the zero replacement, 5 divided by 0 gives 5E+7.
                yield bigDecimalValue1.divide(bigDecimalValue2, MathContext.DECIMAL64);
            }

        };
    }

    /**
     * Rewrites a filled char Value in place as an int holding the character's code, so 'A' becomes
     * int 65. Unfilled chars are left unchanged.
     */
    void treatFilledCharacterValues(Value value) {
        if (TypeUtil.isChar(value.getValueType()) && value.isFilled() && value.getContentValue() instanceof Character character) {
            value.setValueType("int");
            value.setContent(RegularContent.create( (int) character.charValue() ));

            value.valueUpdated();
        }
    }
}
