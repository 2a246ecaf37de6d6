package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Model;

/**
 * Creator that can request further solver rounds, flagged by isNecessaryMoreCheck, and adds
 * constraints from a model for the second and third checks.
 */
public interface MoreCheckExpressionCreator extends ExpressionCreator {

    boolean isNecessaryMoreCheck();

    void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model);

    void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model);
}
