/*
 * Builds an ArrayList from a collection value, converting each element through the factory in
 * source order.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ListObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof CollectionContent collectionContent) {
      List<Object> instanceObject = new ArrayList<>();
      for (Value v: collectionContent.getValues()) {
        // Elements with null content are skipped rather than added, so the list can be shorter
        // than the source.
        if (v.getContent() != null) {
          Object instanceObjectForItem = instanceObjectCreatorFactory.createInstanceObject(v);
          // A null result is kept only when the element is typed NULL. Any other element that
          // fails to convert makes the whole list null, so [1, unconvertible] yields null rather
          // than [1].
          if (instanceObjectForItem == null && (v.getIxnevioType() != IxnevioType.NULL)) {
            return null;
          }
          instanceObject.add(instanceObjectForItem);
        }
      }

      return instanceObject;
    }
    return null;
  }

}
