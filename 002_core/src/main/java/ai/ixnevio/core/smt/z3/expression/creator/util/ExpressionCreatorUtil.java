/*
 * Static helpers shared by expression creators: they rebuild a Value with new content, turn
 * numeric text or content into the Java number type named by a type string, and assert in a
 * Z3Solver that a string expression has the shape of an unsigned number. They also screen values
 * before collection handling and report failures to the solver using
 * ExpressionCreatorFailureReasons constants. The collection checks return a three-way Boolean,
 * where null means neither early answer applied.
 */
package ai.ixnevio.core.smt.z3.expression.creator.util;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.ReExpr;
import com.microsoft.z3.SeqSort;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class ExpressionCreatorUtil {
    private ExpressionCreatorUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Sets the content on the object returned by v.copy() and returns that object, so v itself is
     * not the one given the new RegularContent.
     */
    public static Value withRegularContent(Value v, Object content) {
        Value clonedV = v.copy();
        clonedV.setContent(RegularContent.create(content));
        return clonedV;
    }

    /**
     * The first matching check wins, in the order double, float, long, BigDecimal, BigInteger, and
     * any other type string falls through to int. So an int type with "7" gives Integer 7, while
     * "7.5" then throws NumberFormatException.
     */
    public static Number parseNumber(String type, String numberStr) {
        if (TypeUtil.isDouble(type)) {
            return Double.parseDouble(numberStr);
        } else if (TypeUtil.isFloat(type)) {
            return Float.parseFloat(numberStr);
        } else if (TypeUtil.isLong(type)) {
            return Long.parseLong(numberStr);
        } else if (TypeUtil.isBigDecimal(type)) {
            return new BigDecimal(numberStr);
        } else if (TypeUtil.isBigInteger(type)) {
            return new BigInteger(numberStr);
        }
        return Integer.parseInt(numberStr);
    }

    public static Number convertContentToType(String type, Value value) {
        // The content must already be a Number or the cast throws ClassCastException; only double,
        // float and long are kept, and every other type narrows with intValue, so content 3.9
        // becomes 3.
        Number number = (Number) value.getContentValue();
        if (TypeUtil.isDouble(type)) {
            return number.doubleValue();
        } else if (TypeUtil.isFloat(type)) {
            return number.floatValue();
        } else if (TypeUtil.isLong(type)) {
            return number.longValue();
        }
        return number.intValue();
    }

    // Extract into a separate concept of number expression?
    public static void constrainToNumericFormat(Z3Solver z3Solver, String type, Expr<SeqSort<CharSort>> numberExpr) {
        Context context = z3Solver.getContext();
        ReExpr<SeqSort<CharSort>> dotExpr = context.mkToRe(context.mkString("."));
        ReExpr<SeqSort<CharSort>> zeroToNine = context.mkRange(context.mkString("0"), context.mkString("9"));
        ReExpr<SeqSort<CharSort>> digitsPlus = context.mkPlus(zeroToNine);

        // Floating-point types accept digits with an optional dot-and-digits tail, so "12" and
        // "12.5" match while "12.", ".5" and "-3" do not; other types accept only one or more
        // digits.
        ReExpr<SeqSort<CharSort>> numberRE = TypeUtil.isFloatingPoint(type)
                ? context.mkConcat(digitsPlus,
                context.mkOption(context.mkConcat(dotExpr, digitsPlus))) : digitsPlus;
        BoolExpr inReExpr = context.mkInRe(numberExpr, numberRE);
        // Nothing is returned to the caller; the regex membership only takes effect as an
        // assertion added to z3Solver.
        z3Solver.addAssertion(inReExpr);
    }

    /**
     * Returns false for a null value, for a type other than COLLECTION or NULL, or for suggested
     * content that is present but not CollectionContent. Returns true after reporting
     * COLLECTION_VALUE_NULL for type NULL, and null otherwise.
     */
    public static Boolean checkCollectionValue(Value value, Z3Solver z3Solver) {
        // Not a collection by type
        if (value == null
                || (value.getIxnevioType() != IxnevioType.COLLECTION && value.getIxnevioType() != IxnevioType.NULL))
            return false;

        // Cannot process if IxnevioType.NULL
        if (value.getIxnevioType() == IxnevioType.NULL) {
            z3Solver.reportFailure(ExpressionCreatorFailureReasons.COLLECTION_VALUE_NULL);
            return true;
        }

        // Not a collection by contents
        if (value.getSuggestedContent() != null && !(value.getSuggestedContent() instanceof CollectionContent)) {
            return false;
        }

        return null;
    }

    /**
     * value1 is checked first and its result returned as soon as it is non-null, so a null value1
     * yields false without value2 being checked or reported; null comes back only when both checks
     * give null.
     */
    public static Boolean checkEitherCollectionValue(Value value1, Value value2, Z3Solver z3Solver) {
        Boolean checkResult;
        if ((checkResult = checkCollectionValue(value1, z3Solver)) != null)
            return checkResult;
        if ((checkResult = checkCollectionValue(value2, z3Solver)) != null)
            return checkResult;
        return null;
    }

    public static void reportUnmockableType(Z3Solver z3Solver, Value value) {
        // Only types that FunctionsToSkipUtil.isPlatformClass accepts are reported, with the type
        // filling the reason's placeholder; for other types nothing happens.
        if (FunctionsToSkipUtil.isPlatformClass(value.getValueType())) {
            z3Solver.reportFailure(ExpressionCreatorFailureReasons.CLASS_TYPE_COULD_NOT_BE_MOCKED_AND_NEEDS_TO_STRING,
                    value.getValueType());
        }
    }
}
