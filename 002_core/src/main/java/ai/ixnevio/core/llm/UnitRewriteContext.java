/*
 * Carries per-rewrite state for the expression handlers: the target method's Java signature and
 * call info, plus a list of names the handlers collect while walking the unit.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.expressionhandlers.ExpressionHandler;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;

import java.util.ArrayList;
import java.util.List;

public class UnitRewriteContext {

    private final String signature;

    private final MethodCallInfo methodInfo;

    private final List<String> collectedNames = new ArrayList<>();

    /**
     * Starts at the root handler with fresh ExpressionMetadata and a null third argument, then
     * casts the first returned node back to CompilationUnit. The root handler must therefore
     * return the rewritten unit first.
     */
    public CompilationUnit handle(CompilationUnit methodUnit, List<BranchExpression> branchExpressions) {
        ExpressionHandler handler = ExpressionHandlerFactory.createHandler(methodUnit);
        List<Node> processedNodes = handler.handleExpression(branchExpressions, new ExpressionMetadata(0), null, this);
        return (CompilationUnit) processedNodes.get(0);
    }

    /**
     * True only if a method parameter has exactly this name and its value is typed ENUM.
     */
    public boolean isEnumParameter(String name) {
        return methodInfo.getParameters().stream()
                .anyMatch(pi -> pi.getName().equals(name) &&
                        pi.getValue().getIxnevioType().equals(IxnevioType.ENUM));

    }

    public void addName(String name) {
        collectedNames.add(name);
    }

    public String getSignature() {
        return signature;
    }

    public MethodCallInfo getMethodInfo() {
        return methodInfo;
    }

    /**
     * Returns the live list, duplicates included, not a copy.
     */
    public List<String> getCollectedNames() {
        return collectedNames;
    }

    public UnitRewriteContext(String signature, MethodCallInfo methodInfo) {
        this.signature = signature;
        this.methodInfo = methodInfo;
    }
}
