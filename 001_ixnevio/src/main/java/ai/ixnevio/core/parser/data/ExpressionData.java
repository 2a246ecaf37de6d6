package ai.ixnevio.core.parser.data;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the start line number, end line number, and the expression
 * for a parsed statement.
 */
public record ExpressionData(int startLine, int endLine, @NotNull String expression) { }
