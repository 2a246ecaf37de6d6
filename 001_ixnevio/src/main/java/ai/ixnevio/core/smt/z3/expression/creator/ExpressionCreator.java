/*
 * Contract for adding constraints or content through the manager; the result reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.smt.z3.Z3ContextManager;

public interface ExpressionCreator {

    boolean create(Z3ContextManager z3ContextManager);
}
