/*
 * Builds Z3 range constraints that keep a still-unknown numeric operand inside the limits of its
 * Java integer type. Subclasses call createExpressionsAndSetNumberBoundary to get solver
 * expressions for both operands. The call also adds bounds for the one operand that is not filled.
 * The nine limit expressions are shared instance state, created lazily by initExpressions before
 * any bound is built. Bounds come from the value's type and, when present, its original type.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class NumberBoundaryExpressionCreator implements ExpressionCreator {

  /**
   * Cached limit expressions, all null until initExpressions runs; a non-null zeroExpr marks all
   * nine as ready.
   */
  protected IntExpr zeroExpr;
  protected IntExpr intExprMax;
  protected IntExpr intExprMin;
  protected IntExpr longExprMax;
  protected IntExpr longExprMin;
  protected IntExpr shortExprMax;
  protected IntExpr shortExprMin;
  protected IntExpr byteExprMax;
  protected IntExpr byteExprMin;

  /**
   * Expressions are built once, on the first call, and kept for every later call on this instance.
   */
  protected void initExpressions(Context context) {
    if (zeroExpr != null) {
      return;
    }

    zeroExpr = context.mkInt(0);
    intExprMax = context.mkInt(Integer.MAX_VALUE);
    intExprMin = context.mkInt(Integer.MIN_VALUE);
    longExprMax = context.mkInt(Long.MAX_VALUE);
    longExprMin = context.mkInt(Long.MIN_VALUE);
    shortExprMax = context.mkInt(Short.MAX_VALUE);
    shortExprMin = context.mkInt(Short.MIN_VALUE);
    byteExprMax = context.mkInt(Byte.MAX_VALUE);
    byteExprMin = context.mkInt(Byte.MIN_VALUE);
  }

  /**
   * Returns the pair in argument order, so the key is value1's expression and the value is
   * value2's.
   */
  protected ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> createExpressionsAndSetNumberBoundary(
      Z3ContextManager z3ContextManager, Value value1, Value value2) {
    Expr<? extends ArithSort> valueExpression1 = z3ContextManager.createNumberExpression(value1);
    Expr<? extends ArithSort> valueExpression2 = z3ContextManager.createNumberExpression(value2);

    addBoundaryConstraintLimits(z3ContextManager, value1, value2, valueExpression1, valueExpression2);

    return ImmutablePair.of(valueExpression1, valueExpression2);
  }

  protected void addBoundaryConstraintLimits(Z3ContextManager z3ContextManager, Value value1, Value value2,
      Expr<? extends ArithSort> expression1, Expr<? extends ArithSort> expression2) {
    if (value1.isFilled() == value2.isFilled()) { // Only bound the value when exactly one side is still unknown.
      return;
    }

    Context context = z3ContextManager.getContext();
    initExpressions(context);

    // Exactly one side is unfilled here, so starting from value1 and switching only when value2 is
    // unfilled always selects the unknown operand.
    Value value = value1;
    Expr<? extends ArithSort> expression = expression1;
    if (!value2.isFilled()) {
      value = value2;
      expression = expression2;
    }
    addTypeBoundaryConstraints(z3ContextManager, value.getValueType(), expression);
    // Both type bounds are added together, so the tighter range wins: a value typed long whose
    // original type is byte ends up limited to -128..127.
    if (value.getOriginalValueType() != null) {
      addTypeBoundaryConstraints(z3ContextManager, value.getOriginalValueType(), expression);
    }
  }

  /**
   * The two disjuncts amount to min <= expr <= max: for byte, 200 fails the upper branch and -200
   * fails the lower one.
   */
  private void addTypeBoundaryConstraints(Z3ContextManager z3ContextManager,
      String type, Expr<? extends ArithSort> expr) {
    Context context = z3ContextManager.getContext();

    // Only integer and real expressions are bounded; any other arithmetic expression gets no
    // constraint.
    if (!(expr instanceof IntExpr) && !(expr instanceof RealExpr)) {
      return;
    }

    // Types other than int, long, short and byte fall through every branch and add nothing.
    if (TypeUtil.isInt(type)) {
      z3ContextManager.addConstraint(
          context.mkOr(
              context.mkAnd(context.mkLe(expr, intExprMax), context.mkGe(expr, zeroExpr)),
              context.mkAnd(context.mkGe(expr, intExprMin), context.mkLe(expr, zeroExpr))
          )
      );
    } else if (TypeUtil.isLong(type)) {
      z3ContextManager.addConstraint(
          context.mkOr(
              context.mkAnd(context.mkLe(expr, longExprMax), context.mkGe(expr, zeroExpr)),
              context.mkAnd(context.mkGe(expr, longExprMin), context.mkLe(expr, zeroExpr))
          )
      );
    } else if (TypeUtil.isShort(type)) {
      z3ContextManager.addConstraint(
          context.mkOr(
              context.mkAnd(context.mkLe(expr, shortExprMax), context.mkGe(expr, zeroExpr)),
              context.mkAnd(context.mkGe(expr, shortExprMin), context.mkLe(expr, zeroExpr))
          )
      );
    } else if (TypeUtil.isByte(type)) {
      z3ContextManager.addConstraint(
          context.mkOr(
              context.mkAnd(context.mkLe(expr, byteExprMax), context.mkGe(expr, zeroExpr)),
              context.mkAnd(context.mkGe(expr, byteExprMin), context.mkLe(expr, zeroExpr))
          )
      );
    }
  }
}
