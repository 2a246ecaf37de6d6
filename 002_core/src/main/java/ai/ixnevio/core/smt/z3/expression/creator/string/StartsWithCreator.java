/*
 * Encodes Java's String.startsWith, with or without an offset, for the Z3 solver. When the source,
 * the prefix and any offset are all concrete, the boolean is computed in Java and stored as the
 * result's content. Otherwise the result is tied to a solver equality between the prefix and the
 * slice of the source that starts at the offset. A missing source or prefix makes create return
 * false, while a source or prefix of NULL type adds no constraint and returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;

public class StartsWithCreator implements ExpressionCreator {

    private final Value source;
    private final Value prefix;
    private final Value offset;
    private final Value result;

    public StartsWithCreator(Value source, Value prefix, Value offset, Value result) {
        this.source = source;
        this.prefix = prefix;
        this.offset = offset;
        this.result = result;
    }


    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (source == null || prefix == null) {
            return false;
        }
        if (source.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        if (prefix.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        // When both strings and any offset are known, the result is computed directly. Java's startsWith returns
        // false, not an exception, for an offset outside the string. A null string also gives
        // false here.
        if (source.isFilled() && prefix.isFilled() && (offset == null || offset.isFilled())) {
            int offsetVal = 0; // default
            if (offset != null) {
                // The offset content is read as an int; with no offset the default 0 matches the
                // one-argument startsWith. Example: "hello", "ll" and 2 give true, while "hello",
                // "ll" and 3 give false.
                offsetVal = InstructionHandlerUtil.getIntegerFromContentValue(offset.getContentValue());
            }
            String sourceStr = (String) source.getContentValue();
            String prefixStr = (String) prefix.getContentValue();
            boolean result = (sourceStr != null && prefixStr != null && sourceStr.startsWith(prefixStr, offsetVal));
            this.result.setContent(RegularContent.create(result));
        } else {
            Context ctx = z3Solver.getContext();
            Expr sourceExpr = z3Solver.getStringExpr(source);
            Expr prefixExpr = z3Solver.getStringExpr(prefix);

            IntNum zero = ctx.mkInt(0); // default offset = 0
            // No offset means the fixed constant 0, so that case needs no range assertions.
            IntExpr offsetExpr = offset == null ? zero : z3Solver.getIntExpr(offset);

            if (offset != null) {
                // Only a symbolic offset gets bounds, so the model must pick a position inside the
                // source at which the prefix could begin.
                z3Solver.addAssertion(ctx.mkGe(offsetExpr, zero)); // 0 <= offsetExpr
                z3Solver.addAssertion(ctx.mkLe(offsetExpr, ctx.mkLength(sourceExpr))); // offsetExpr <= length(String)
            }

            // startWith(source, prefix) := extract(source, offset, length(prefix)) = prefix
            Expr expr = ctx.mkEq(prefixExpr, ctx.mkExtract(sourceExpr, offsetExpr, ctx.mkLength(prefixExpr)));
            // The equality is handed to assignExpression for the result value, so the result
            // follows whether the slice matches the prefix.
            z3Solver.assignExpression(expr, result);
        }

        return true;
    }

}
