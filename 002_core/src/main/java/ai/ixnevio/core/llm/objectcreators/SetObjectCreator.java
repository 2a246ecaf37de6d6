/*
 * Builds a HashSet from collection content, creating each element through the factory from its
 * value type. Other content kinds give null.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SetObjectCreator implements InstanceObjectCreator {
	@Override
	public Object createInstanceObject(ClassLoader loader, Content content) {
		if( content instanceof CollectionContent collectionContent) {
			Set<Object> set = new HashSet<>();
			Collection<Value> values = collectionContent.getValues();

			values.forEach(value -> {
				// Values with null content are skipped. Equal elements collapse, so [1, 1, 2]
				// yields two members, and input order is not kept.
				if (value.getContent() != null) {
					set.add(new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), value.getContent()));	
				}
			});			

			return set;
		}
		return null;
	}
}
