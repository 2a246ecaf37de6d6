package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LambdaExprObfuscationHandler implements ObfuscationHandler{

    private final LambdaExpr lambdaExpr;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        // Parameter names not yet mapped are captured before visiting. After the body is handled,
        // only their entries are removed from the map, so the mapping does not apply outside the
        // lambda, while a mapping the parameter reused from an earlier name is kept.
        List<String> parameters = lambdaExpr.getParameters().stream().map(NodeWithSimpleName::getNameAsString).filter(name -> !obfuscationMap.containsKey(name)).toList();
        lambdaExpr.getParameters().forEach(node -> ObfuscationHandlerFactory.handleExpressions(node).handle(obfuscationMap, obfuscator));
        ObfuscationHandlerFactory.handleExpressions(lambdaExpr.getBody()).handle(obfuscationMap, obfuscator);
        parameters.forEach(obfuscationMap::remove);
    }
}
