/*
 * Builds a Stack from collection content, creating each element through the factory. Other content
 * kinds give null.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.Collection;
import java.util.Stack;

public class StackObjectCreator implements InstanceObjectCreator {
	@Override
	public Object createInstanceObject(ClassLoader loader, Content content) {
		if( content instanceof CollectionContent collectionContent) {
			Stack<Object> stack = new Stack<>();
			Collection<Value> values = collectionContent.getValues();
			
			values.forEach(value -> {
				// Values are pushed in input order, so [a, b, c] leaves c on top and pop returns c
				// first. Values with null content are skipped.
				if (value.getContent() != null) {
					stack.push(new ObjectCreatorFactory().createObjectOfType(loader,  value.getValueType(), value.getContent()));	
				}
			});
			
			return stack;
		}
		return null;
	}
}
