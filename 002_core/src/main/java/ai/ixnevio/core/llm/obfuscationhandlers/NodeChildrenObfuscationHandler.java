/*
 * Visits every direct child of a node, in the order the parser returns them, through the handler
 * the factory picks for each child. The walk goes one level down, and each child's handler decides
 * what comes next.
 */
package ai.ixnevio.core.llm.obfuscationhandlers;

import ai.ixnevio.core.llm.NameGenerator;
import ai.ixnevio.core.llm.ObfuscationHandlerFactory;

import com.github.javaparser.ast.Node;

import java.util.Map;

public class NodeChildrenObfuscationHandler implements ObfuscationHandler{

	private final Node node;
	
	public NodeChildrenObfuscationHandler(Node node) {
		this.node = node;
	}

	@Override
	public void handle(Map<String, String> obfuscatedNamesMap, NameGenerator nameGenerator) {
		node.getChildNodes()
		.forEach(childNode -> ObfuscationHandlerFactory.createHandler(childNode)
																				.handle(obfuscatedNamesMap, nameGenerator));		
	}

}
