/*
 * Produces the boolean result of a map's containsKey or containsValue call for the Z3 solver: a
 * non-null key selects a key search, and a null key selects a search on value. When the map has
 * suggested concrete pairs, create answers directly where it can, or else binds the result to a
 * disjunction of equalities between the searched argument's cached expression and each pair's key
 * or value. When the map is symbolic, an existing entry in its array symbol makes the result true.
 * Otherwise a new pair is built from the map's generic key and value types, registered for an
 * index, and the result is bound to whether that index occurs in the map's sequence. create
 * returns false whenever a needed cached expression is missing.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * containsValue() | containsKey().
 */
public class MapContainsExpressionCreator implements ExpressionCreator {
  private final Value collection;
  /**
   * When non-null, key is matched against pair keys and value is not read. When null, value is
   * matched against pair values instead.
   */
  private final Value key;
  private final Value value;
  /**
   * Receives either a concrete boolean content or a solver expression through assignExpression.
   */
  private final Value result;

  /**
   * Constructor.
   *
   * @param collection  target val
   * @param key         arg1
   * @param value       arg1
   * @param result      result
   */
  public MapContainsExpressionCreator(Value collection,
                                      Value key,
                                      Value value,
                                      Value result) {
    this.collection = collection;
    this.key = key;
    this.value = value;
    this.result = result;
  }

  @Override
  public boolean create(ClassLoader loader, Z3Solver z3Solver) {
    Boolean isSuccess = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
    // A non-null answer from checkCollectionValue means the collection case is already decided, so
    // it is returned as is. Null means the work continues here.
    if (isSuccess != null) return isSuccess;
    Context context = z3Solver.getContext();

    if (collection.getSuggestedContent() != null) {
      List<Value> pairValues = ((CollectionContent) collection.getSuggestedContent()).getValues();
      // An empty map contains nothing, so the result is false and no solver constraint is added.
      if (pairValues.isEmpty()) {
        result.setContent(RegularContent.create(false));
        return true;
      }
      Value arg1 = this.key == null ? this.value : this.key;

      // Elements that are not PAIR values are skipped, and matching relies on Value.equals against
      // each pair's key or value.
      boolean targetInList = this.key == null
              ? pairValues.stream().anyMatch(e -> e.getIxnevioType() == IxnevioType.PAIR
                  && this.value.equals(((PairContent) e.getContent()).getValue()))
              : pairValues.stream().anyMatch(e -> e.getIxnevioType() == IxnevioType.PAIR
                  && this.key.equals(((PairContent) e.getContent()).getKey()));

      // A match proves true. A filled argument with no match proves false: for example, with pairs
      // {1->"a"}, containsKey(2) where 2 is filled gives false without any constraint.
      if (targetInList || arg1.isFilled()) {
        result.setContent(RegularContent.create(targetInList));
        return true;
      }

      Expr<Sort> keyOrValueExpr = this.key == null
          ? (Expr<Sort>) z3Solver.getCachedExpr(this.value) : (Expr<Sort>) z3Solver.getCachedExpr(this.key);
      // A symbolic argument needs its cached expression to be compared with the pairs; without it
      // no constraint can be formed.
      if (keyOrValueExpr == null) {
        return false;
      }
      List<Value> arg1s = this.key == null
              ? pairValues.stream()
              .filter(e -> e.getIxnevioType() == IxnevioType.PAIR)
              .map(e -> ((PairContent) e.getContent()).getValue()).toList()
              : pairValues.stream()
              .filter(e -> e.getIxnevioType() == IxnevioType.PAIR)
              .map(e -> ((PairContent) e.getContent()).getKey()).toList();

      // Starting from false makes the OR mean "equals at least one": keys k1 and k2 give false ∨
      // x=k1 ∨ x=k2. Any pair side without a cached expression aborts with false.
      BoolExpr containExpr = context.mkBool(false);
      for (Value arg1Val : arg1s) {
        var arg1Expr = z3Solver.getCachedExpr(arg1Val);
        if (arg1Expr == null) {
          return false;
        }
        var eqExpr = context.mkEq(keyOrValueExpr, arg1Expr);
        containExpr = context.mkOr(containExpr, eqExpr);
      }
      z3Solver.assignExpression(containExpr, result);
    } else {
      // The map's sequence holds integer pair indexes, which is why membership is tested below
      // with mkUnit(mkInt(idx)).
      var collectionSym = z3Solver.createArrayCollectionExpr(collection);
      // A key is looked up by key, and a value through findMaxEntryByValue.
      var targetEntry = key != null
          ? collectionSym.findEntryByKey(key)
          : collectionSym.findMaxEntryByValue(value);
      if (targetEntry == null) {
        var collectionExpr = collectionSym.getSeq();

        ImmutablePair keyValueTypes =
            ClassUtil.extractMapKeyValuePairFromGenericValue(collection.getGenericValueType());
        // Generic types that cannot be extracted fall back to java.lang.Object for both key and
        // value.
        if (keyValueTypes == null) {
          keyValueTypes = ImmutablePair.of("java.lang.Object", "java.lang.Object");
        }
        // Each side is split into a class name (left) and its generic part (right), which feed the
        // builder's valueType and genericValueType.
        ImmutablePair keyType = ClassUtil.extractClassAndGeneric((String) keyValueTypes.getLeft());
        ImmutablePair valueType = ClassUtil.extractClassAndGeneric((String) keyValueTypes.getRight());

        // the missing side of the pair is created from the map's generic types
        Value keyValue;
        Value valueValue;
        if (key == null) {
          valueValue = value;
          keyValue = Value.builder()
              .ixnevioType(IxnevioType.getIxnevioType(loader, (String) keyType.getLeft()))
              .valueType((String) keyType.getLeft())
              .genericValueType((String) keyType.getRight())
              .uuid(valueValue.getUuid() + "Key")
              .build();
        } else {
          keyValue = key;
          valueValue = Value.builder()
              .ixnevioType(IxnevioType.getIxnevioType(loader, (String) valueType.getLeft()))
              .valueType((String) valueType.getLeft())
              .genericValueType((String) valueType.getRight())
              .uuid(key.getUuid() + "-value")
              .build();
        }

        // The pair's uuid is derived from the map's uuid, and the missing side's uuid from the
        // known side's uuid.
        Value pairValue = Value.builder()
            .ixnevioType(IxnevioType.PAIR)
            .content(new PairContent(keyValue, valueValue))
            .uuid(collection.getUuid() + "-item")
            .build();
        // The returned index is what identifies this pair inside the sequence.
        int idx = z3Solver.registerPairIndex(pairValue, collectionSym);

        var idxExpr = context.mkInt(idx);
        var unitExpr = context.mkUnit(idxExpr);
        // The result stays open to the solver: it is true exactly when the map's sequence includes
        // this pair's index.
        var containExpr = context.mkContains(collectionExpr, unitExpr);
        z3Solver.assignExpression(containExpr, result);
      } else {
        // An entry already present in the array symbol means the map holds it, so the result is
        // true.
        result.setContent(RegularContent.create(true));
      }
    }
    return true;
  }

}
