/*
 * Models String.indexOf with an optional start index and binds the Z3 indexof term to result. The
 * searched value is handled as either a string or a single character. An int-typed searched value
 * is first retyped to char. A char is turned into a one-character string term before the search.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;

public class StringIndexOfExpressionCreator implements ExpressionCreator {

    private final Value string;
    private final Value searched;
    private final Value fromIndex;
    private final Value result;

    public StringIndexOfExpressionCreator(Value string, Value searched, Value fromIndex, Value result) {
        this.string = string;
        this.searched = searched;
        this.fromIndex = fromIndex;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if(string == null || searched == null) {
            return false;
        }

        // A missing string or searched value fails the creation; a NULL-typed string succeeds with
        // result untouched.
        if(string.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Context context = solver.getContext();
        Expr stringExpr = solver.getStringExpr(string);
        Expr searchedExpr;
        if(TypeUtil.isInt(searched.getValueType())) {
            // An int searched value corresponds to indexOf(int ch), so it is retyped to char. A
            // filled one has its stored content converted as well.
            searched.setValueType(classLoader, "char");
            if (searched.isFilled()) {
                InstructionHandlerUtil.treatIntegerConversionReturnedValue(searched);
            }
        }
        if(TypeUtil.isChar(searched.getValueType())) {
            Expr charExpr = solver.getCharExpr(searched);

            // single character search
            searchedExpr = solver.getCharacterHelper().charToString(charExpr);
        } else {
            // standard string search
            searchedExpr = solver.getStringExpr(searched);
        }

        IntNum zero = solver.getContext().mkInt(0);
        // if fromIndex param is null, start the search from position 0
        IntExpr fromIndexArithExpr = fromIndex == null ? zero : solver.getIntExpr(fromIndex);
        // These bounds are hard assertions, so no model can pick a fromIndex below 0 or past the
        // string's length.
        if(fromIndex != null) {
            // fromIndex must be an index inside the string
            solver.addAssertion(solver.getContext().mkGe(fromIndexArithExpr, zero));
            solver.addAssertion(solver.getContext().mkLe(fromIndexArithExpr, solver.getContext().mkLength(stringExpr)));
        }
        // Under SMT-LIB indexof semantics, "banana" searched for "an" from 2 gives 3, and a search
        // that finds nothing gives -1.
        Expr indexExpr = context.mkIndexOf(stringExpr, searchedExpr, fromIndexArithExpr);
        solver.assignExpression(indexExpr, result);

        return true;
    }

}
