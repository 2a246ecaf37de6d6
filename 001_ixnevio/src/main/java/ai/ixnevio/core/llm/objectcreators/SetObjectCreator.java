/*
 * Builds a HashSet from a collection value by converting each element that has non-null content.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Set;

@Singleton
public class SetObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof CollectionContent collectionContent) {
      Set<Object> instanceObject = new HashSet<>();
      for(Value v: collectionContent.getValues()) {
        if (v.getContent() != null) {
          // A null result is added as a null member, and elements that convert to equal objects
          // collapse, so [1, 1, 2] gives a set of two.
          instanceObject.add(instanceObjectCreatorFactory.createInstanceObject(v));
        }
      }
      return instanceObject;
    }
    return null;
  }

}
