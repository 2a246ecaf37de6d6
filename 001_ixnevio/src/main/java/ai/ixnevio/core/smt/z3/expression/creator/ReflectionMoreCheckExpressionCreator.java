/*
 * Declares the added step of a reflection-backed expression creator: constraining the solver again
 * from a model found in the first check.
 */
package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Model;

public interface ReflectionMoreCheckExpressionCreator extends ExpressionCreator {
    void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model);
}
