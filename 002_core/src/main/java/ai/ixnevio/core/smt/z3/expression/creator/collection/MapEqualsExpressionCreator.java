/*
 * Evaluates Map.equals between two values into a boolean result. If the left side is decided by
 * checkCollectionValue, that answer is returned. If the right side's type is not a Map subtype,
 * the result is false. When either side lacks suggested content, both sides become array symbols
 * that share ids, and the result is bound to equal sequence lengths plus containment of every id
 * of each side in the other's sequence. When both sides are concrete, their pair values are
 * compared as sets.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * equals() of Map.
 */
public class MapEqualsExpressionCreator implements ExpressionCreator {
  private final Value leftCollection;
  private final Value rightCollection;
  private final Value result;

  /**
   * Constructor.
   *
   * @param leftCollection  left
   * @param rightCollection right
   * @param result          result
   */
  public MapEqualsExpressionCreator(Value leftCollection,
                                    Value rightCollection,
                                    Value result) {
    this.leftCollection = leftCollection;
    this.rightCollection = rightCollection;
    this.result = result;
  }

  @Override
  public boolean create(ClassLoader loader, Z3Solver z3Solver) {
    var typeUtil = new TypeUtil(loader);
    Boolean isSuccess = ExpressionCreatorUtil.checkCollectionValue(leftCollection, z3Solver);
    if (isSuccess != null) return isSuccess;

    // The type check runs before the right side's collection check, so a non-map right argument
    // yields false straight away.
    if (!typeUtil.isMapSubType(rightCollection.getValueType())) {
      result.setContent(RegularContent.create(false));
      return true;
    }
    isSuccess = ExpressionCreatorUtil.checkCollectionValue(rightCollection, z3Solver);
    if (isSuccess != null) return isSuccess;

    if (leftCollection.getSuggestedContent() == null || rightCollection.getSuggestedContent() == null) {
      var context = z3Solver.getContext();
      ArraySymbol leftCollectionSym;
      // A concrete side is turned into a symbol from its values, so it can be compared with the
      // symbolic side. Only the left side's suggested content is cleared afterwards.
      if (leftCollection.getSuggestedContent() != null) {
        leftCollectionSym = z3Solver.createCollectionFromValue(leftCollection);
        leftCollection.setSuggestedContent(null);
      } else {
        leftCollectionSym = z3Solver.createArrayCollectionExpr(leftCollection);
      }
      var leftCollectionExpr = leftCollectionSym.getSeq();
      ArraySymbol rightCollectionSym;
      if (rightCollection.getSuggestedContent() != null) {
        rightCollectionSym = z3Solver.createCollectionFromValue(rightCollection);
      } else {
        rightCollectionSym = z3Solver.createArrayCollectionExpr(rightCollection);
      }
      var rightCollectionExpr = rightCollectionSym.getSeq();

      // share the ids of both sequences
      leftCollectionSym.shareIds(rightCollectionSym);
      // The keys are read only after sharing, so both sides refer to the same ids.
      var ids = rightCollectionSym.getKeys();

      // Equal length plus containment in both directions encodes equality. For example, left [1,2]
      // and right [2,1] have lengths 2=2 and each id is contained in the other sequence, so the
      // result can be true.
      var eqExpr = (BoolExpr) context.mkEq(
          context.mkLength(leftCollectionExpr),
          context.mkLength(rightCollectionExpr)
      );

      for (int id : ids) {
        var idExpr = context.mkUnit(context.mkInt(id));
        var containsExpr = context.mkContains(leftCollectionExpr, idExpr);
        eqExpr = context.mkAnd(eqExpr, containsExpr);
      }

      ids = leftCollectionSym.getKeys();
      for (int id : ids) {
        // every id of the left collection must be in the right sequence
        var idExpr = context.mkUnit(context.mkInt(id));
        var containsExpr = context.mkContains(rightCollectionExpr, idExpr);
        eqExpr = context.mkAnd(eqExpr, containsExpr);
      }
      z3Solver.assignExpression(eqExpr, result);
      return true;
    }

    List<Value> leftArr = ((CollectionContent) leftCollection.getSuggestedContent()).getValues();
    var rightCCon = (CollectionContent) rightCollection.getSuggestedContent();
    if (rightCCon == null) {
      result.setContent(RegularContent.create(false));
    } else {
      // Set comparison ignores order and duplicates, and depends on Value.equals and hashCode of
      // the pair values.
      Set<Value> left = new HashSet<>(leftArr);
      Set<Value> right = new HashSet<>(rightCCon.getValues());
      result.setContent(RegularContent.create(left.equals(right)));
    }
    return true;
  }

}
