/*
 * Finds the expression statements whose source lines include lineNumber. Children are visited
 * before the enclosing statement is checked, so nested matches (for example a statement inside a
 * lambda argument) land in the list before the statements around them. The first entry is
 * therefore the innermost match.
 */
package ai.ixnevio.core.parser.test;

import ai.ixnevio.core.parser.data.ExpressionData;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ExpressionVisitor extends VoidVisitorAdapter<Void> {

    private final int lineNumber;

    @Getter
    private final List<ExpressionData> expressionDataList = new ArrayList<>();

    @Override
    public void visit(final ExpressionStmt expressionStmt, final Void arg) {
        // Visit a statement of the method
        super.visit(expressionStmt, arg);
        // Statements with no parent node are skipped.
        final Optional<Node> parentNode = expressionStmt.getParentNode();
        if (parentNode.isPresent()) {
            // Missing positions become -1, which leaves any positive lineNumber outside the range.
            final int beginLine = expressionStmt.getBegin().map(p -> p.line).orElse(-1);
            final int endLine = expressionStmt.getEnd().map(p -> p.line).orElse(-1);
            if (beginLine <= lineNumber && lineNumber <= endLine) {
                expressionDataList.add(new ExpressionData(beginLine, endLine, expressionStmt.toString()));
            }
        }
    }
}
