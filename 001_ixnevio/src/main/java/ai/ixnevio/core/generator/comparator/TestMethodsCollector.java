/*
 * Collects methods annotated @Test, matched by simple annotation name, in visiting order.
 */
package ai.ixnevio.core.generator.comparator;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class TestMethodsCollector extends VoidVisitorAdapter<Void> {
    private final List<MethodDeclaration> methods = new ArrayList<>();

    @Override
    public void visit(MethodDeclaration md, Void arg) {
        if (md.getAnnotationByName("Test").isPresent()) {
            methods.add(md);
        }
        // Calling super keeps the walk going into the body, so @Test methods of classes declared
        // inside it are collected too.
        super.visit(md, arg);
    }
}
