/*
 * Wraps the converted inner value of an OptionalContent in an Optional.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

@Singleton
public class OptionalInstanceObjectCreator implements InstanceObjectCreator {

  @Inject
  private InstanceObjectCreatorFactory instanceObjectCreatorFactory;

  @Override
  public Object createInstanceObject(Value value) {
    if (value.getContent() instanceof OptionalContent optionalContent) {
      Object object = instanceObjectCreatorFactory.createInstanceObject(optionalContent.getValue());
      // Optional.of rejects null, so a null conversion falls through to Optional.empty(). Content
      // that is not OptionalContent also ends there, so this method never returns null.
      if (object != null) {
        return Optional.of(object);
      }
    }
    return Optional.empty();
  }

}
