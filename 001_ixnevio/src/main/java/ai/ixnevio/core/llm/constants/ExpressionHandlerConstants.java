/*
 * Groups the binary operators and type names used in expression handling, so callers can classify
 * a BinaryExpr or a type name with a single contains check.
 */
package ai.ixnevio.core.llm.constants;

import com.github.javaparser.ast.expr.BinaryExpr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ExpressionHandlerConstants {

    /**
     * Comparison operators only; each of them yields a boolean from two operands.
     */
    public static final Set<BinaryExpr.Operator> BINARY_ASSERT_OPERATORS = new HashSet<>(Arrays.asList(
            BinaryExpr.Operator.EQUALS,
            BinaryExpr.Operator.NOT_EQUALS,
            BinaryExpr.Operator.LESS,
            BinaryExpr.Operator.LESS_EQUALS,
            BinaryExpr.Operator.GREATER,
            BinaryExpr.Operator.GREATER_EQUALS
    ));

    /**
     * Arithmetic and shift operators; the bitwise AND, OR and XOR operators are in none of these
     * sets.
     */
    public static final Set<BinaryExpr.Operator> BINARY_EXPRESSION_OPERATORS = new HashSet<>(Arrays.asList(
            BinaryExpr.Operator.PLUS,
            BinaryExpr.Operator.MINUS,
            BinaryExpr.Operator.MULTIPLY,
            BinaryExpr.Operator.DIVIDE,
            BinaryExpr.Operator.REMAINDER,
            BinaryExpr.Operator.LEFT_SHIFT,
            BinaryExpr.Operator.SIGNED_RIGHT_SHIFT,
            BinaryExpr.Operator.UNSIGNED_RIGHT_SHIFT
    ));

    /**
     * Holds only the logical AND and OR operators.
     */
    public static final Set<BinaryExpr.Operator> BINARY_OPERATORS = new HashSet<>(Arrays.asList(
            BinaryExpr.Operator.AND,
            BinaryExpr.Operator.OR
    ));

    public static final String UNKNOWN_VARIABLE_TYPE = "UNKNOWN";

    public static final String DEFAULT = "default";

    /**
     * Compares whole simple names, so "ArrayList" or "java.util.List" is not in the set.
     */
    public static final Set<String> COLLECTION_CLASSES = new HashSet<>(List.of("List", "Map", "Set"));
}
