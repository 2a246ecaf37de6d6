/*
 * Contract for building a runtime object from extracted content, given a class loader.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.content.Content;

public interface InstanceObjectCreator {

	Object createInstanceObject(ClassLoader classLoader, Content content);

}
