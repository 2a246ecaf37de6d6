/*
 * Provides JavaParser AST helpers. addAssertion appends an assert statement for the next recorded
 * branch outcome. methodSignature prints a method's return type, name and parameters without
 * comments. Branch asserts advance an index held in ExpressionMetadata, so successive calls
 * consume the BranchExpression entries in order, one per call.
 */
package ai.ixnevio.core.llm.util;

import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.printer.configuration.DefaultConfigurationOption;
import com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;
import com.github.javaparser.printer.configuration.PrinterConfiguration;

import java.util.List;
import java.util.stream.Collectors;

public final class JavaParserUtil {

    /**
     * Shared printer setup with comment printing removed, so printed signatures never carry
     * comments.
     */
    private static final PrinterConfiguration printerConfiguration =
            new DefaultPrinterConfiguration().removeOption(new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.PRINT_COMMENTS));

    private JavaParserUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void addAssertion(List<BranchExpression> JudgeExpressions, ExpressionMetadata expressionMetadata, Node parentNode,
                                    List<Node> body, Expression expression) {
        // Once every recorded branch has been consumed, the call does nothing and the index is not
        // advanced.
        if (expressionMetadata.getExpressionIndex() >= JudgeExpressions.size()) {
            return;
        }
        AssertStmt statement;
        // A branch evaluated as true asserts the expression itself; otherwise it asserts its
        // negation, so x > 0 becomes assert (!(x > 0)). Both forms wrap a clone, so the passed
        // expression node is not reused in the new statement.
        if (JudgeExpressions.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs()) {
            statement = new AssertStmt(new EnclosedExpr(expression.clone()));
        } else {
            statement = new AssertStmt(new EnclosedExpr(new UnaryExpr(new EnclosedExpr(expression.clone()), UnaryExpr.Operator.LOGICAL_COMPLEMENT)));
        }
        statement.setParentNode(parentNode);
        body.add(statement);
        // Advancing the shared index makes the next call check the next branch expression.
        expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
    }

    /**
     * Yields, for example, "int sum(int a, int[] rest)" for a varargs method. Each parameter is
     * rebuilt from its name and type only, so modifiers and annotations do not appear.
     */
    public static String methodSignature(MethodDeclaration methodDeclaration) {
        return methodDeclaration.getType().toString(printerConfiguration) +
                ' ' +
                methodDeclaration.getName() +
                '(' +
                methodDeclaration.getParameters().stream().map(p -> {
                    Parameter newP = new Parameter();
                    newP.setName(p.getName().clone());
                    // A varargs type T... is printed as the array type T[].
                    newP.setType(p.isVarArgs() ? new ArrayType(p.getType().clone(), ArrayType.Origin.TYPE, NodeList.nodeList()) : p.getType().clone());
                    return newP.toString(printerConfiguration);
                }).collect(Collectors.joining(", ")) +
                ')';
    }
}
