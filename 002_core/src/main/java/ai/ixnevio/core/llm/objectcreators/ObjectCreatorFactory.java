/*
 * Picks a creator by type name and lets it turn content into an object. The collection creators
 * call back into this factory for each element, so nested values are built depth first.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.content.Content;

public class ObjectCreatorFactory {

	public Object createObjectOfType(ClassLoader loader, String typeName, Content content) {

		// The list, set, stack, queue and map tests use this loader-bound instance, while the
		// basic-type and StringBuilder tests are static.
		TypeUtil typeUtil = new TypeUtil(loader);

		// Basic types
		if (TypeUtil.isBasicType(typeName)) {
			return new RegularContentObjectCreator().createInstanceObject(loader, content);
		}
		// Collection types
		else if (typeUtil.isList(typeName)) {
			return new ListObjectCreator().createInstanceObject(loader, content);
		} else if (typeUtil.isSet(typeName)) {
			return new SetObjectCreator().createInstanceObject(loader, content);
		}
		else if (typeUtil.isStack(typeName)) {
			return new StackObjectCreator().createInstanceObject(loader, content);
		}
		else if (typeUtil.isQueue(typeName)) {
			return new QueueObjectCreator().createInstanceObject(loader, content);
		}
		else if(TypeUtil.isStringBuilder(typeName)) {
			return new StringBuilderObjectCreator().createInstanceObject(loader, content);
		}
		// Map types
		else if (typeUtil.isMap(typeName)) {
			return new MapObjectCreator().createInstanceObject(loader, content);
		}

		// The checks run in order and the first match wins; a type name that matches none of them
		// gives null.
		return null;
	}
}
