/*
 * Walks a tree and removes every method whose simple name is in the list, overloads and methods in
 * nested classes included.
 */
package ai.ixnevio.core.generator.comparator;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.ModifierVisitor;

import java.util.List;

public class MethodRemoverVisitor extends ModifierVisitor<Void> {
    private final List<String> methodsToRemove;

    public MethodRemoverVisitor(List<String> methodsToRemove) { this.methodsToRemove = methodsToRemove; }

    @Override
    public MethodDeclaration visit(MethodDeclaration md, Void arg) {
        if (methodsToRemove.contains(md.getNameAsString())) {
            // Returning null from a ModifierVisitor visit removes the node from its parent.
            return null;
        }
        return (MethodDeclaration) super.visit(md, arg);
    }
}
