/*
 * Models a bitwise or shift instruction over bit-vector terms and links the result, turned back
 * into a signed integer term, to the instruction's result value. create builds both operands as
 * bit vectors with one shared long flag. addBitwiseExpr then picks the Z3 operation by type and
 * records it through addResultPairToMap. create returns true even when an operand could not be
 * built and nothing was recorded.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.BitwiseInstruction;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.Context;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class BitwiseExpressionCreator implements ExpressionCreator {

    private final BitwiseInstruction.Type type;
    private final Value value1;
    private final Value value2;
    private final Value resultValue;

    public BitwiseExpressionCreator(BitwiseInstruction.Type type, Value value1, Value value2, Value resultValue) {
        this.type = type;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        ImmutablePair<BitVecExpr, BitVecExpr> exprForValues = createBitVecExpressionForValues(z3ContextManager, value1, value2);
        addBitwiseExpr(z3ContextManager, type, resultValue, exprForValues.getKey(), exprForValues.getValue());
        return true;
    }

    private ImmutablePair<BitVecExpr,BitVecExpr> createBitVecExpressionForValues(Z3ContextManager z3ContextManager, Value value1, Value value2){
        // Both operands use the same isLong flag, set when either operand's type is long, so the
        // pair is built alike.
        boolean isLong = TypeUtil.isLong(value1.getValueType()) || TypeUtil.isLong(value2.getValueType());
        return ImmutablePair.of(
                z3ContextManager.createBitVecExpression(value1, isLong),
                z3ContextManager.createBitVecExpression(value2, isLong)
        );
    }

    private void addBitwiseExpr(Z3ContextManager z3ContextManager, BitwiseInstruction.Type type, Value resultValue, BitVecExpr expr1, BitVecExpr expr2){
        if (expr1 == null || expr2 == null){
            return;
        }

        final Context context = z3ContextManager.getContext();
        BitVecExpr bitVecExpr = switch (type) {
            case AND -> context.mkBVAND(expr1, expr2);
            case OR -> context.mkBVOR(expr1, expr2);
            case XOR -> context.mkBVXOR(expr1, expr2);
            case LEFT_SHIFT -> context.mkBVSHL(expr1, expr2);
            // The arithmetic shift copies the sign bit into the vacated high bits, while
            // U_RIGHT_SHIFT below fills them with zeros.
            case RIGHT_SHIFT -> context.mkBVASHR(expr1, expr2);
            case U_RIGHT_SHIFT -> context.mkBVLSHR(expr1, expr2);
        };
        if (bitVecExpr != null){
            // The true flag reads the vector as signed, so a result whose bits are all ones
            // becomes -1 rather than a large positive number.
            z3ContextManager.addResultPairToMap(context.mkBV2Int(bitVecExpr, true), resultValue);
        }
    }
}
