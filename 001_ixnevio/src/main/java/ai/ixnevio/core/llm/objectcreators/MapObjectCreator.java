/*
 * Builds a HashMap from a collection value whose elements are key/value pairs, converting both
 * halves of each pair through the factory.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class MapObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof CollectionContent collectionContent) {
      Map<Object, Object> instanceObject = new HashMap<>();
      for (Value v: collectionContent.getValues()) {
        // Elements whose content is not a PairContent are skipped without error.
        if (v.getContent() instanceof PairContent pairContent) {
          Value key = pairContent.getKey();
          Value val = pairContent.getValue();
          Object keyObject = instanceObjectCreatorFactory.createInstanceObject(key);
          Object valueObject = instanceObjectCreatorFactory.createInstanceObject(val);
          // Keys and values may be null, which HashMap allows. When two pairs have keys that
          // convert to equal objects, the later pair overwrites the earlier one.
          instanceObject.put(keyObject, valueObject);
        }
      }
      return instanceObject;
    }
    return null;
  }

}
