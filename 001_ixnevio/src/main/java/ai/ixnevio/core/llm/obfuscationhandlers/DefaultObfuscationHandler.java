/*
 * Fallback handler that recurses into every child of the node, using whichever handler the factory
 * chooses for each child.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.ObfuscationHandlerFactory;
import ai.ixnevio.core.llm.Obfuscator;

import com.github.javaparser.ast.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class DefaultObfuscationHandler implements ObfuscationHandler {

    private final Node node;

    @Override
    public void handle(Map<String, String> obfuscationMap, Obfuscator obfuscator) {

        // The children are copied first because handlers rename nodes in place, and replacing a
        // child may change the node's live child list during iteration.
        List<Node> nodes = new ArrayList<>(node.getChildNodes());
        nodes.forEach(childNode ->
            ObfuscationHandlerFactory.handleExpressions(childNode).handle(obfuscationMap, obfuscator));
    }
}
