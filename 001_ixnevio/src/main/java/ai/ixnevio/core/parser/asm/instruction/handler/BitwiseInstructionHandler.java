/*
 * Evaluates bitwise and shift instructions on numeric operands: when both operand Values are
 * filled, the operation is computed in BigInteger and narrowed back to int or long, making the
 * result a fixed constant. The result Value is created and attached to the instruction's result
 * stack value before any checks, so it exists even when nothing is computed. Non-numeric operands
 * are left unhandled, and symbolic numeric ones are reported to the Z3 manager as unsupported.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.BitwiseInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.math.BigInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BitwiseInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        BitwiseInstruction bitwiseInst = (BitwiseInstruction) instruction;
        Value value1 = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(bitwiseInst.getValue1(), methodPathBuilderContext.getTargetObjectValue());
        Value value2 = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(bitwiseInst.getValue2(), methodPathBuilderContext.getTargetObjectValue());

        Value resultRealValue = methodPathBuilderContext.getValueCreator().createNewValue(
                bitwiseInst.getResultValue().getClassType(),
                bitwiseInst.getResultValue().getGenericType());
        bitwiseInst.getResultValue().setRealValue(resultRealValue);

        if (TypeUtil.isNumber(value1.getValueType()) && TypeUtil.isNumber(value2.getValueType())) {

            if (value1.isFilled() && value2.isFilled()) {
                Number realValue1 = (Number) value1.getContentValue();
                Number realValue2 = (Number) value2.getContentValue();
                // The width comes from value1's type only, so the result is an int unless the
                // first operand is a long.
                Content content = createRealValueContent(value1.getValueType(), realValue1, realValue2, bitwiseInst.getType());
                if (content != null) {
                    resultRealValue.setContent(content);
                    resultRealValue.setFixed(true);
                    // A computed result is marked fixed and its uuid is cleared.
                    resultRealValue.setUuid(null);
                }
            } else {
                // Without concrete operands no expression is built; the failure is recorded on the
                // Z3 manager under the operation's name and logged with its line, method and
                // class.
                methodPathBuilderContext.getZ3ContextManager()
                        .markCouldNotCreateSomeExpressionCreator(
                                ExpressionCreatorFailureReasons.BITWISE_NOT_SUPPORTED,
                                bitwiseInst.getType().name());
                log.warn("Found a bitwise operation that we can't deal for now in line {} of method {} of class {}",
                        bitwiseInst.getLineNumber(),
                        methodPathBuilderContext.getMethodCalled().getName(),
                        methodPathBuilderContext.getClassName());
            }
        }
    }

    private Content createRealValueContent(String valueType, Number realValue1, Number realValue2,
            BitwiseInstruction.Type type) {
        BigInteger result = performBitwise(valueType, type, new BigInteger(realValue1.toString()),
                new BigInteger(realValue2.toString()));
        return createContent(valueType, result);
    }

    private BigInteger performBitwise(String valueType, BitwiseInstruction.Type type, BigInteger value1, BigInteger value2) {
        // BigInteger has no unsigned shift and keeps the sign, so for int -1 >>> 28 the unsigned
        // case uses Java's own operator, giving 15 rather than -1.
        return switch (type) {
            case AND -> value1.and(value2);
            case OR -> value1.or(value2);
            case XOR -> value1.xor(value2);
            // Shift distances are masked to the operand width as the JVM does: shifting an int by
            // 33 uses 33 & 31 = 1, so 1 << 33 gives 2.
            case LEFT_SHIFT -> value1.shiftLeft(value2.intValue() & (TypeUtil.isLong(valueType) ? 63 : 31));
            case RIGHT_SHIFT -> value1.shiftRight(value2.intValue() & (TypeUtil.isLong(valueType) ? 63 : 31));
            // unsigned shift must be done in the operand's own width
            case U_RIGHT_SHIFT -> TypeUtil.isLong(valueType)
                    ? BigInteger.valueOf(value1.longValue() >>> value2.intValue())
                    : BigInteger.valueOf(value1.intValue() >>> value2.intValue());
        };
    }

    private Content createContent(String valueType, BigInteger result) {
        if (TypeUtil.isLong(valueType)) {
            // Narrowing with intValue or longValue keeps only the low bits, which reproduces Java
            // overflow: an int 0x40000000 shifted left by 1 is 2^31 in BigInteger and becomes
            // -2147483648 here.
            return RegularContent.create(result.longValue());
        } else {
            return RegularContent.create(result.intValue());
        }
    }
}
