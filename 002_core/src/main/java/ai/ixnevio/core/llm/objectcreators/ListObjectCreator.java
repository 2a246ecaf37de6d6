/*
 * Builds an ArrayList from collection content, creating each element through the factory from its
 * own value type. Other content kinds give null.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListObjectCreator implements InstanceObjectCreator {

	@Override
	public Object createInstanceObject(ClassLoader loader, Content content) {	
		if( content instanceof CollectionContent collectionContent) {
			List<Object> list = new ArrayList<>();
			Collection<Value> values = collectionContent.getValues();
			
			values.forEach(value -> {
				// Values with null content are skipped. An element for which the factory returns
				// null is still added, as a null element.
				if (value.getContent() != null) {
					list.add(new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), value.getContent()));	
				}
			});
			
			return list;			
		}
		return null;
	}
}
