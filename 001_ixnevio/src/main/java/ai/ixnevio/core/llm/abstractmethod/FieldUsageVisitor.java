/*
 * Walks a JavaParser subtree and records whether any simple name expression equals the given field
 * name; callers make one instance per name, visit a node, then read isFieldUsed.
 */
package ai.ixnevio.core.llm.abstractmethod;

import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

public class FieldUsageVisitor extends VoidVisitorAdapter<Void> {

    private final String fieldName;
    /**
     * Once set to true it is never reset, so an instance answers for a single search.
     */
    private boolean fieldUsed = false;

    public FieldUsageVisitor(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isFieldUsed() {
        return fieldUsed;
    }

    @Override
    public void visit(NameExpr n, Void arg) {
        if (n.getNameAsString().equals(fieldName)) {
            fieldUsed = true;
        }
        super.visit(n, arg);
    }
}
