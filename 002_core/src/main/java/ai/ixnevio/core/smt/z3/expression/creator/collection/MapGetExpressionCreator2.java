/*
 * Models Map.get on a map, writing the outcome into value and, when needed, asking for further
 * solver passes. For a concrete map, an empty map or a filled key with no matching pair makes
 * value NULL, and a matching pair's value is copied into value. A symbolic key without a cached
 * expression takes the first pair. Otherwise the key is constrained to equal one pair's key and
 * value that pair's value, and non-enum results set the more-check flag.
 * addConstraintsForSecondCheck then uses a model to pin value and tie key to a pair holding it,
 * and addConstraintsForThirdCheck adds a contradiction on value. For a symbolic map, an existing
 * entry supplies the value; otherwise the pair (key, value) is registered and asserted to be in
 * the map's sequence.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * get().
 */
public class MapGetExpressionCreator2 implements MoreCheckExpressionCreator {
  private final Value collection;
  private final Value key;
  private final Value value;
  /**
   * Set only in create's concrete-map path, and returned by isNecessaryMoreCheck.
   */
  private boolean moreCheckNeeded;

  /**
   * Constructor.
   *
   * @param collection  target val
   * @param key         arg1
   * @param value       result
   */
  public MapGetExpressionCreator2(Value collection, Value key, Value value) {
    this.collection = collection;
    this.key = key;
    this.value = value;
  }

  @Override
  public boolean create(ClassLoader loader, Z3Solver z3Solver) {
    Boolean isSuccess = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
    if (isSuccess != null) return isSuccess;
    TypeUtil typeUtil = new TypeUtil(loader);
    if (collection.getSuggestedContent() != null) {
      List<Value> pairValues = ((CollectionContent) collection.getSuggestedContent()).getValues();
      if (pairValues.isEmpty()) {
        // empty map: get() returns null
        value.setIxnevioType(IxnevioType.NULL);
        return true;
      }
      // isPairWithKey matches only when the element has content and a non-null key equal to this
      // key.
      Value foundValueVal = pairValues.stream().filter(this::isPairWithKey).findFirst().orElse(null);
      if (foundValueVal == null) {
        if (key.isFilled()) {
          // key doesn't exist in the map: get() returns null
          value.setIxnevioType(IxnevioType.NULL);
          return true;
        }
        Expr keyCacheExpr = z3Solver.getCachedExpr(key);
        if (keyCacheExpr == null) {
          // take the first pair
          PairContent pairContent = (PairContent) pairValues.get(0).getContent();
          // Both key and value are bound to the first pair, so get returns an existing entry.
          key.copyWithCopySuggestedListener(loader, pairContent.getKey());
          value.copyWithCopySuggestedListener(loader, pairContent.getValue());
          return true;
        }
        // This fails when any pair key, the output, or a pair value lacks an expression. In that
        // case create returns false as well.
        boolean isSuccess1 = addPairMatchConstraints(loader, z3Solver, pairValues, keyCacheExpr);
        if (!isSuccess1) return false;
        // enum type is always sure
        if (!typeUtil.isEnum(this.value.getValueType())) {
          // otherwise, we need a second check pass
          moreCheckNeeded = true;
        }
      } else {
        PairContent pc = (PairContent) foundValueVal.getContent();
        Value arg1Value = pc.getValue();
        value.copyWithCopySuggestedListener(loader, arg1Value);
      }
    } else {
      var arr = z3Solver.createArrayCollectionExpr(collection);
      var entry = arr.findEntryByKey(key);
      if (entry == null) {
        var collectionExpr = arr.getSeq();
        // The requested key and the result value form the new entry, so the result becomes that
        // entry's value once it is in the map.
        var pairValue = Value.builder()
            .ixnevioType(IxnevioType.PAIR)
            .content(new PairContent(key, value))
            .build();
        int idx = z3Solver.registerPairIndex(pairValue, arr);

        var context = z3Solver.getContext();
        var idxExpr = context.mkInt(idx);
        var unitExpr = context.mkUnit(idxExpr);
        var containExpr = context.mkContains(collectionExpr, unitExpr);
        // This is an assertion, not a bound result: get is modelled as if the key is present in
        // the map.
        z3Solver.addAssertion(containExpr);
        arr.incrementDepth();
      } else {
        // The found entry's value holds the pair Value, and the result copies that pair's value
        // side.
        PairContent pc = ((PairContent) ((Value) entry.getValue()).getContent());
        Value arg1Value = pc.getValue();
        value.copyWithCopySuggestedListener(loader, arg1Value);
      }
    }
    return true;
  }

  // this method is used for finding the right pairValue
  // and generate the right result value expression
  private boolean addPairMatchConstraints(ClassLoader loader,
                                          Z3Solver z3Solver,
                                          List<Value> pairValues,
                                          Expr<Sort> keyCacheExpr) {
    Expr<Sort> outputValArrayExpr;
    // A collection result is compared through its sequence; other results are compared through
    // their cached expression.
    if (this.value.getIxnevioType() == IxnevioType.COLLECTION) {
      outputValArrayExpr = z3Solver.createArrayCollectionExpr(this.value).getSeq();
    } else {
      outputValArrayExpr = (Expr<Sort>) z3Solver.getCachedExpr(this.value);
    }
    Context c = z3Solver.getContext();
    List<BoolExpr> constraints = new ArrayList<>();
    for (var pairVal : pairValues) {
      // Non-pair elements contribute no constraint.
      if (pairVal.getIxnevioType() != IxnevioType.PAIR) continue;
      PairContent pairContent = (PairContent) pairVal.getContent();
      Value key = pairContent.getKey();
      var keyValExpr = (Expr<Sort>) z3Solver.getCachedExpr(key);
      if (keyValExpr != null) {
        // For pairs (k1,v1) and (k2,v2), the assertion becomes (x=k1 ∧ out=v1) ∨ (x=k2 ∧ out=v2),
        // which links the chosen key to its value.
        BoolExpr tmpExpr = c.mkEq(keyCacheExpr, keyValExpr);
        if (outputValArrayExpr != null) {
          // the result value must also equal the pair's value
          var inputValArg = pairContent.getValue();
          Expr<Sort> inputValArrayExpr;
          // A concrete collection value is converted from its contents, and a symbolic one gets a
          // new array symbol. Enum values get their expression from the enum helper instead of the
          // cache.
          if (inputValArg.getIxnevioType() == IxnevioType.COLLECTION) {
            ArraySymbol inputValSym = inputValArg.getSuggestedContent() == null
                ? z3Solver.createArrayCollectionExpr(inputValArg)
                : z3Solver.createCollectionFromValue(inputValArg);
            inputValArrayExpr = inputValSym == null ? null : (Expr<Sort>) inputValSym.getSeq();
          } else if (!new TypeUtil(loader).isEnum(inputValArg.getValueType())) {
            inputValArrayExpr = (Expr<Sort>) z3Solver.getCachedExpr(inputValArg);
          } else {
            inputValArrayExpr = (Expr<Sort>) z3Solver.getEnumHelper().createEnumExpr(
                inputValArg.getValueType(), inputValArg);
          }
          // A pair value with no expression aborts the whole constraint, and create then returns
          // false.
          if (inputValArrayExpr == null) return false;
          tmpExpr = c.mkAnd(tmpExpr, c.mkEq(outputValArrayExpr, inputValArrayExpr));
        }
        constraints.add(tmpExpr);
      } else {
        // Any key without a cached expression aborts, so a partial disjunction is never asserted.
        return false;
      }
    }
    // the key matches one of the pairs
    BoolExpr orExpr = c.mkOr(constraints.toArray(new BoolExpr[0]));
    z3Solver.addAssertion(orExpr);
    return true;
  }

  @Override
  public boolean isNecessaryMoreCheck() {
    return moreCheckNeeded;
  }

  @Override
  public void addConstraintsForSecondCheck(ClassLoader loader,
                                           Z3Solver z3Solver,
                                           Model model) {
    Context context = z3Solver.getContext();
    // The collection's suggested content is read here; the more-check flag is set only when create
    // took the concrete-map path.
    List<Value> compareValues = ((CollectionContent) collection.getSuggestedContent()).getValues();
    Expr outputExpr = z3Solver.getCachedExpr(value);
    Object concreteValue;
    if (value.getIxnevioType() == IxnevioType.NULL) {
      concreteValue = null;
    } else if (outputExpr != null) {
      // The model's value for the output is asserted back as an equality, which pins value to that
      // concrete result in later solving.
      concreteValue = z3Solver.evaluateExpr(model, model.evaluate(outputExpr, true));
      Expr extraConstraint = context.mkEq(outputExpr, z3Solver.getCachedExpr(
          ExpressionCreatorUtil.withRegularContent(value, concreteValue)));
      z3Solver.addAssertion(extraConstraint);
    } else {
      // With no expression for value, this combination is ruled out and no key constraint is
      // added.
      z3Solver.addContradiction(value);
      return;
    }
    // The first pair is chosen whose value is NULL-typed when the concrete value is null, or whose
    // content value equals the concrete value otherwise.
    var keyValue = compareValues.stream()
        .filter(c ->
            concreteValue == null && c.getIxnevioType() == IxnevioType.PAIR && ((PairContent) c.getContent()).getValue().getIxnevioType() == IxnevioType.NULL
                || concreteValue != null && c.getIxnevioType() == IxnevioType.PAIR && concreteValue.equals(((PairContent) c.getContent()).getValue().getContentValue()))
        .map(c -> ((PairContent) c.getContent()).getKey())
        .findFirst()
        .orElse(null);
    // no pair holds the concrete value
    if (keyValue == null) {
      this.key.setIxnevioType(IxnevioType.NULL);
    } else {
      // The symbolic key is forced to equal the key of the pair that holds the pinned value.
      Expr keyCacheExpr = z3Solver.getCachedExpr(this.key), newKeyExpr = z3Solver.getCachedExpr(keyValue);
      Expr eqExpr = context.mkEq(keyCacheExpr, newKeyExpr);
      z3Solver.addAssertion(eqExpr);
    }
  }

  @Override
  public void addConstraintsForThirdCheck(ClassLoader loader, Z3Solver z3Solver, Model model) {
    // we add constraints to avoid this combination
    z3Solver.addContradiction(value);
  }

  /**
   * Compares contents when the stored key has content, and otherwise compares the Value objects
   * themselves.
   */
  private boolean isPairWithKey(Value value) {
    if (value != null && value.getContent() != null) {
      PairContent covertValue = (PairContent) value.getContent();
      if (covertValue.getKey() == null) {
        return false;
      } else {
        Value incomingKey = covertValue.getKey();
        if (incomingKey.getContent() != null) {
          return incomingKey.getContent().equals(key.getContent());
        } else {
          return incomingKey.equals(key);
        }
      }
    } else {
      return false;
    }
  }

}
