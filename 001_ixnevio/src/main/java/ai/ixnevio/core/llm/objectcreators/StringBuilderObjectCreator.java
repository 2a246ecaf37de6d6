/*
 * Rebuilds a StringBuilder by appending the converted form of each part, in the order getAllValues
 * returns them.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class StringBuilderObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof StringBuilderContent stringBuilderContent) {
      StringBuilder instanceObject = new StringBuilder();
      List<Value> values = stringBuilderContent.getAllValues();
      for(Value v: values) {
        // append(Object) uses String.valueOf, so a part that converts to null appends the text
        // null, and any other object appends its toString.
        instanceObject.append(instanceObjectCreatorFactory.createInstanceObject(v));
      }
      return instanceObject;
    }
    return null;
  }

}
