/*
 * Encodes Java shift and bitwise logic instructions over Z3 bit vectors. create converts both
 * operands to vectors of one shared width, and applyBitwise builds the vector operation. The
 * outcome is converted back to a signed integer before it is bound to the result value, so the
 * result is held as an integer term rather than a vector.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.BitwiseInstruction;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.Context;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class BitwiseExpressionCreator implements ExpressionCreator {

    private final BitwiseInstruction.Type operationType;
    private final Value leftOperand;
    private final Value rightOperand;
    private final Value result;

    public BitwiseExpressionCreator(BitwiseInstruction.Type operationType,
                                    Value leftOperand, Value rightOperand, Value result) {
        this.operationType = operationType;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        ImmutablePair<BitVecExpr, BitVecExpr> pair = toBitVecPair(solver, leftOperand, rightOperand);
        applyBitwise(solver, operationType, result, pair.getKey(), pair.getValue());
        return true;
    }

    private ImmutablePair<BitVecExpr, BitVecExpr> toBitVecPair(Z3Solver solver, Value leftOperand, Value rightOperand) {
        // One long operand is enough to build both vectors at long width, because Z3 bit-vector
        // operations need operands of equal width.
        boolean isLong = TypeUtil.isLong(leftOperand.getValueType()) || TypeUtil.isLong(rightOperand.getValueType());
        BitVecExpr leftExpr = solver.createBitVector(leftOperand, isLong);
        BitVecExpr rightExpr = solver.createBitVector(rightOperand, isLong);
        return ImmutablePair.of(leftExpr, rightExpr);
    }

    private void applyBitwise(Z3Solver solver, BitwiseInstruction.Type operationType, Value result, BitVecExpr left, BitVecExpr right) {
        // If the solver could not build a vector for either operand, nothing is bound, yet create
        // still returns true.
        if (left == null || right == null) return;

        Context ctx = solver.getContext();
        BitVecExpr expr;
        switch (operationType) {
            case LEFT_SHIFT:
                expr = ctx.mkBVSHL(left, right);
                break;
            case RIGHT_SHIFT:
                // The arithmetic shift keeps the sign bit, like Java >>, while the logical shift
                // below fills with zeros, like >>>. So -8 >> 1 gives -4, while -8 >>> 1 gives a
                // large positive number.
                expr = ctx.mkBVASHR(left, right);
                break;
            case U_RIGHT_SHIFT:
                expr = ctx.mkBVLSHR(left, right);
                break;
            case AND:
                expr = ctx.mkBVAND(left, right);
                break;
            case OR:
                expr = ctx.mkBVOR(left, right);
                break;
            case XOR:
                expr = ctx.mkBVXOR(left, right);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        // The true flag reads the vector as two's complement, so a vector with all bits set
        // becomes -1 rather than the unsigned maximum.
        if (expr != null) solver.assignExpression(ctx.mkBV2Int(expr, true), result);
    }
}
