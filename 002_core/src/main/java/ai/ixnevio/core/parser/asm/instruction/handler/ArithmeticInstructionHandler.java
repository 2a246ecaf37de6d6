/*
 * Evaluates a two-operand arithmetic instruction into a fresh result value. Both operands are
 * turned into values, and a filled char operand is first rewritten as an int. When both are
 * numbers and filled, the result is folded to a constant with BigDecimal. When at least one is
 * unfilled, the operation goes to the SMT solver as an ArithmeticExpressionCreator over the two
 * operands and the result. If either operand is not a number, the result gets no content and no
 * constraint.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.ArithmeticInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.ArithmeticExpressionCreator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class ArithmeticInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        ArithmeticInstruction arithmeticInstruction = (ArithmeticInstruction) instruction;
        Value leftSideValue = state.getValueCreator().createValueFromParserStackValue(arithmeticInstruction.getLeftOperand());
        Value rightSideValue = state.getValueCreator().createValueFromParserStackValue(arithmeticInstruction.getRightOperand());
        // The result takes the class and generic type of the instruction's result slot, and it is
        // stored there before any content is known.
        Value result = state.getValueCreator().createNewValue(arithmeticInstruction.getResult().getClassType(), arithmeticInstruction.getResult().getGenericType());
        arithmeticInstruction.getResult().updateValue(result);
        // Char conversion runs before the number check, so the check and the fold see an int type
        // with an Integer content; for example 'A' becomes 65.
        convertCharToInt(classLoader, leftSideValue);
        convertCharToInt(classLoader, rightSideValue);
        if (TypeUtil.isNumber(leftSideValue.getValueType()) && TypeUtil.isNumber(rightSideValue.getValueType())) {
            if (leftSideValue.isFilled() && rightSideValue.isFilled()) {
                Number leftPart = (Number) leftSideValue.getContentValue();
                Number rightPart = (Number) rightSideValue.getContentValue();
                // A filled operand whose content is null leaves the result empty and
                // unconstrained.
                if (leftPart != null && rightPart != null) {
                    // The operand types are not unified, so the content is built for the left
                    // operand's type.
                    Content decimal = createDecimalContent(leftSideValue.getValueType(), leftPart, rightPart, arithmeticInstruction.getOperation());
                    if (decimal != null) {
                        result.setContent(decimal);
                        // A folded result is marked fixed and its uuid is cleared, as the bitwise
                        // and conversion handlers also do for their constant results.
                        result.setFixed(true);
                        result.setUuid(null);
                    }
                }
            } else {
                state.getSmtSolver().addExpressionCreator(new ArithmeticExpressionCreator(arithmeticInstruction.getOperation(),
                        leftSideValue, rightSideValue, result));
            }
        }
    }

    private Content createDecimalContent(String type, Number leftPart, Number rightPart, ArithmeticInstruction.Type operation) {
        BigDecimal leftValue = new BigDecimal(leftPart.toString());
        BigDecimal rightValue = new BigDecimal(rightPart.toString());
        if (operation == ArithmeticInstruction.Type.DIVIDE && (leftPart instanceof Double || leftPart instanceof Float)
                && rightValue.compareTo(BigDecimal.ZERO) != 0) {
            // Floating-point quotients are computed to full precision rather than the dividend's scale.
            return InstructionHandlerUtil.createContentForBigDecimal(type, leftValue.divide(rightValue, MathContext.DECIMAL128));
        }
        return InstructionHandlerUtil.createContentForBigDecimal(type,
                computeDecimal(operation, leftValue, rightValue));
    }

    private BigDecimal computeDecimal(ArithmeticInstruction.Type operation, BigDecimal leftValue, BigDecimal rightValue) {
        return switch (operation) {
            case ADD -> leftValue.add(rightValue);
            case SUBTRACT -> leftValue.subtract(rightValue);
            case MULTIPLY -> leftValue.multiply(rightValue);
            case DIVIDE -> {
                // A zero divisor is replaced by a tiny value instead of failing
                if (rightValue.compareTo(BigDecimal.ZERO) == 0) {
                    // For an integer dividend of 5, this divisor yields 50000000.
                    rightValue = new BigDecimal("0.0000001");
                }

                // Division keeps the dividend's scale and truncates toward zero, matching integer
                // division: 7 / 2 gives 3 and -7 / 2 gives -3.
                yield  leftValue.divide(rightValue, RoundingMode.DOWN);
            }
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Only filled chars whose content is a Character are rewritten; unfilled chars stay chars.
     */
    private void convertCharToInt(ClassLoader classLoader, Value value) {
        if (TypeUtil.isChar(value.getValueType()) && value.isFilled() && value.getContentValue() instanceof Character contentValue) {
            value.setValueType(classLoader, "int");
            value.setContent(RegularContent.create((int)contentValue));
            value.valueUpdated();
        }
    }
}
