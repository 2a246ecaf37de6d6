/*
 * Folds bitwise and shift instructions on two filled numeric operands into a fixed constant. The
 * work is done in BigInteger and then trimmed to int or long, following the left operand's type.
 * When an operand is not filled, no constraint is created: the solver records a
 * BITWISE_NOT_SUPPORTED failure reason with the operation name, a warning is logged, and the
 * result stays empty. Non-numeric operands are ignored.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.BitwiseInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitwiseInstructionHandler implements InstructionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BitwiseInstructionHandler.class);

    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        BitwiseInstruction bitwiseInstruction = (BitwiseInstruction) instruction;
        Value leftSideValue = state.getValueCreator().createValueFromParserStackValue(bitwiseInstruction.getLeftOperand());
        Value rightSideValue = state.getValueCreator().createValueFromParserStackValue(bitwiseInstruction.getRightOperand());
        Value result = state.getValueCreator().createNewValue(bitwiseInstruction.getResult().getClassType(), bitwiseInstruction.getResult().getGenericType());
        bitwiseInstruction.getResult().updateValue(result);
        if (TypeUtil.isNumber(leftSideValue.getValueType()) && TypeUtil.isNumber(rightSideValue.getValueType())) {
            if (leftSideValue.isFilled() && rightSideValue.isFilled()) {
                Number leftPart = (Number) leftSideValue.getContentValue();
                Number rightPart = (Number) rightSideValue.getContentValue();
                // The result type follows the left operand, which also matches Java's shift rule,
                // where the right operand's type does not change the result.
                result.setContent(createBitwiseContent(leftSideValue.getValueType(), leftPart, rightPart, bitwiseInstruction.getOperation()));
                result.setFixed(true);
                result.setUuid(null);
            } else {
                state.getSmtSolver().addFailureReason(ExpressionCreatorFailureReasons.BITWISE_NOT_SUPPORTED, bitwiseInstruction.getOperation().name());
                LOGGER.warn("Found a bitwise operation that we can't deal for now in line {} of method {} of class {}", bitwiseInstruction.getLineNumber(), state.getMethodInformation().getName(), state.getCompleteClassName());
            }
        }
    }

    private Content createBitwiseContent(String type, Number leftPart, Number rightPart, BitwiseInstruction.Type operation) {
        BigInteger leftValue = new BigInteger(leftPart.toString());
        BigInteger rightValue = new BigInteger(rightPart.toString());
        if (operation == BitwiseInstruction.Type.LEFT_SHIFT || operation == BitwiseInstruction.Type.RIGHT_SHIFT || operation == BitwiseInstruction.Type.U_RIGHT_SHIFT) {
            // Shift distances use only the low 5 (int) or 6 (long) bits, as in Java.
            boolean isLong = TypeUtil.isLong(type);
            // For example, an int shifted left by 33 uses distance 1, so 1 << 33 gives 2.
            rightValue = BigInteger.valueOf(rightValue.intValue() & (isLong ? 0x3f : 0x1f));
            if (!isLong && operation == BitwiseInstruction.Type.U_RIGHT_SHIFT) {
                // An int unsigned shift must see the operand as 32 unsigned bits: -8 masks to
                // 4294967288, and >>> 1 then gives 2147483644, the same as Java's int result.
                leftValue = leftValue.and(BigInteger.valueOf(0xFFFFFFFFL));
            }
        }
        return createContentForType(type, computeBitwise(operation, leftValue, rightValue));
    }

    private BigInteger computeBitwise(BitwiseInstruction.Type operation, BigInteger leftValue, BigInteger rightValue) {
        return switch (operation) {
            case AND -> leftValue.and(rightValue);
            case OR -> leftValue.or(rightValue);
            case XOR -> leftValue.xor(rightValue);
            case LEFT_SHIFT -> leftValue.shiftLeft(rightValue.intValue());
            case RIGHT_SHIFT -> leftValue.shiftRight(rightValue.intValue());
            // The shift is done on the long value, so a long left operand shifts all 64 bits,
            // while an int operand has already been masked to its low 32.
            case U_RIGHT_SHIFT -> BigInteger.valueOf(leftValue.longValue() >>> rightValue.intValue());
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Narrowing with longValue or intValue keeps only the low bits, which reproduces overflow: 1
     * << 31 on an int is 2147483648 in BigInteger and becomes -2147483648.
     */
    private Content createContentForType(String type, BigInteger arithmeticValue) {
        if (TypeUtil.isLong(type)) {
            return RegularContent.create(arithmeticValue.longValue());
        }

        return RegularContent.create(arithmeticValue.intValue());
    }
}
