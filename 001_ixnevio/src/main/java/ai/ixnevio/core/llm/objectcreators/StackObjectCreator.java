/*
 * Builds a java.util.Stack from a collection value, pushing converted elements in source order so
 * the last element ends up on top.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Stack;

@Singleton
public class StackObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof CollectionContent collectionContent) {
      Stack<Object> instanceObject = new Stack<>();
      for(Value v: collectionContent.getValues()) {
        if (v.getContent() != null) {
          // Null results are pushed as well, since Stack accepts null; only elements whose content
          // is null are skipped.
          instanceObject.push(instanceObjectCreatorFactory.createInstanceObject(v));
        }
      }
      return instanceObject;
    }
    return null;
  }

}
