/*
 * Turns a basic-typed value into a Java object by returning the stored value of its
 * RegularContent. Any other kind of content yields null.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;

import com.google.inject.Singleton;

@Singleton
public class BasicObjectCreator implements InstanceObjectCreator {

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof RegularContent regularContent) {
      return regularContent.getValue();
    }
    return null;
  }

}
