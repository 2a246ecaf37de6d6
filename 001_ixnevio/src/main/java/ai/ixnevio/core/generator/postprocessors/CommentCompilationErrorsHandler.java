/*
 * Passes the given method names to a CommentMethodsVisitor and walks the whole compilation unit
 * with it, with a null visitor argument.
 */
package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.test.commons.postprocessors.visitor.CommentMethodsVisitor;

import com.github.javaparser.ast.CompilationUnit;

import java.util.List;

public class CommentCompilationErrorsHandler implements PostProcessingHandler {

    public void handle(CompilationUnit compilationUnit, List<String> methodNames) {
        CommentMethodsVisitor visitor = new CommentMethodsVisitor(methodNames);
        compilationUnit.accept(visitor, null);
    }

}
