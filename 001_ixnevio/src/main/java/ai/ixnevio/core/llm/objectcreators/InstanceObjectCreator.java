/*
 * Converts one extracted Value into a Java object; implementations return null when they cannot.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;

public interface InstanceObjectCreator {

  Object createInstanceObject(Value value);

}
