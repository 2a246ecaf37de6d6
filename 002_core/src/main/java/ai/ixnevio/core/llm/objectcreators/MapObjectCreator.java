/*
 * Builds a HashMap from collection content whose values are pairs. Each key and each value is
 * created through the factory from its own type, and other content kinds give null.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MapObjectCreator implements InstanceObjectCreator {

	@Override
	public Object createInstanceObject(ClassLoader loader, Content content) {

		if( content instanceof CollectionContent collectionContent) {
			Map<Object, Object> map = new HashMap<>();

			Collection<Value> values = collectionContent.getValues();

			values.forEach(value -> {
				// Entries that are not pairs, including those with null content, are skipped. For
				// a repeated key the later pair wins, so (a,1) then (a,2) leaves a mapped to 2.
				if (value.getContent() instanceof PairContent pairContent) {
					Value key = pairContent.getKey();
					Value val = pairContent.getValue();

					map.put(new ObjectCreatorFactory().createObjectOfType(loader, key.getValueType(), key.getContent()),
							new ObjectCreatorFactory().createObjectOfType(loader,  val.getValueType(), val.getContent()));
				}
			});

			return map;
		}

		return null;
	}
}
