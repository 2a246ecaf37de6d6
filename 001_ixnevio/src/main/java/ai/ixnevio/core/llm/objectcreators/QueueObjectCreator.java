/*
 * Builds an ArrayDeque from a collection value, offering converted elements in source order so the
 * first element sits at the head.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayDeque;
import java.util.Queue;

@Singleton
public class QueueObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof CollectionContent collectionContent) {
      Queue<Object> instanceObject = new ArrayDeque<>();
      for(Value v: collectionContent.getValues()) {
        if (v.getContent() != null) {
          Object obj = instanceObjectCreatorFactory.createInstanceObject(v);
          // Null results are dropped, unlike in the list creator, because ArrayDeque throws
          // NullPointerException on null elements.
          if (obj != null) {
            instanceObject.offer(obj);
          }
        }
      }
      return instanceObject;
    }
    return null;
  }

}
