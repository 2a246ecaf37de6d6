/*
 * Rebuilds a method declaration by sending each child node of the original through its handler and
 * sorting the results into a new declaration by node kind: type parameters, thrown types, return
 * type, body, modifiers, name and parameters. The current signature is recorded on the method
 * creator before any child is handled. The name comes from getMethodName, which counts how often
 * the same declaration string has been processed and appends that count.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ReferenceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class MethodDeclarationHandler extends AbstractExpressionHandler {

    private final MethodDeclaration methodDeclaration;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        llmMethodCreator.setCurrentMethodSignature(methodDeclaration.getDeclarationAsString());
        MethodDeclaration methodDecl = new MethodDeclaration();
        methodDecl.setParentNode(parentNode);
        NodeList<Modifier> modifiers = new NodeList<>();
        String finalMethodName = getMethodName(llmMethodCreator);
        methodDeclaration.getChildNodes().forEach(child ->
        {
            List<Node> expression = ExpressionHandlerFactory.getExpressionHandler(child)
                    .handleExpression(branchExpressionList, expressionMetadata, methodDecl, llmMethodCreator);
            expression.forEach(exp ->
            {
                // Order matters. A thrown type is also a ReferenceType and a Type, so the thrown
                // check runs before setType; otherwise an exception type would replace the return
                // type. The check compares by identity (==) with the original's thrown exceptions.
                if (exp instanceof TypeParameter typeParameter) {
                    methodDecl.addTypeParameter(typeParameter);
                } else if (exp instanceof ReferenceType thrown
                        && methodDeclaration.getThrownExceptions().stream().anyMatch(t -> t == child)) {
                    methodDecl.addThrownException(thrown);
                } else if (exp instanceof Type type) {
                    methodDecl.setType(type);
                }
                if (exp instanceof BlockStmt blockStmt) {
                    methodDecl.setBody(blockStmt);
                }
                if (exp instanceof Modifier modifier) {
                    modifiers.add(modifier);
                }
                // Any SimpleName output is replaced by the computed name. Its own text is ignored.
                if (exp instanceof SimpleName) {
                    methodDecl.setName(new SimpleName(finalMethodName));
                }
                if (exp instanceof Parameter parameter) {
                    methodDecl.addParameter(parameter);
                }
            });
        });
        // Set once after all children are handled, so every modifier collected above is included.
        methodDecl.setModifiers(modifiers);
        return List.of(methodDecl);
    }

    /**
     * Keyed by the full declaration string, so overloads count separately. For "void foo(int)",
     * the first call gives "foo" and stores 0, the second gives "foo1" and stores 1, and the third
     * gives "foo2".
     */
    private String getMethodName(LLMMethodCreator llmMethodCreator) {
        String methodName;
        if (llmMethodCreator.isMethodProcessed(methodDeclaration.getDeclarationAsString())) {
            Integer processedCount = llmMethodCreator.getProcessedMethods().get(methodDeclaration.getDeclarationAsString());
            methodName = methodDeclaration.getNameAsString() + ++processedCount;
            llmMethodCreator.getProcessedMethods().put(methodDeclaration.getDeclarationAsString(), processedCount);
        } else {
            methodName = methodDeclaration.getNameAsString();
            llmMethodCreator.getProcessedMethods().put(methodDeclaration.getDeclarationAsString(), 0);
        }
        return methodName;
    }
}
