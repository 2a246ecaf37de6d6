/*
 * Creates a map pair by giving result a PairContent of key and value; no solver constraints are
 * added, and create always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

/**
 * pair().
 */
public class PairExpressionCreator implements ExpressionCreator {
  private final Value key;
  private final Value value;
  private final Value result;

  /**
   * Constructor.
   *
   * @param key         key
   * @param value       value
   * @param result      result (PairContent)
   */
  public PairExpressionCreator(Value key,
                               Value value,
                               Value result) {
    this.key = key;
    this.value = value;
    this.result = result;
  }

  @Override
  public boolean create(ClassLoader loader, Z3Solver z3Solver) {
    // Map creators in this package read pairs back through PairContent.getKey and getValue, so the
    // result carries content rather than an expression.
    result.setContent(new PairContent(key, value));
    return true;
  }
}
