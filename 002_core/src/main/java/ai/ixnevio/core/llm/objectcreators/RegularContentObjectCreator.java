/*
 * Returns the value held by regular content as it is, with no conversion. Any other content kind,
 * including null, gives null, and the loader is not used.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;

public class RegularContentObjectCreator implements InstanceObjectCreator {

	@Override
	public Object createInstanceObject(ClassLoader classLoader, Content content) {
		if(content instanceof RegularContent regularContent)
			return regularContent.getValue();
		
		return null;
	}

}
