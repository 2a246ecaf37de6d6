package ai.ixnevio.core.common.expressionhandler;

/**
 * Interface for expression handlers
 */
public interface ExpressionHandler {
    String getNamedExpression();
}
