/*
 * Maps a PromptType to its generator: INPUT_VALUES_PROMPT yields a new InputValuesPromptGenerator,
 * and any other value, including null, throws IllegalArgumentException.
 */
package ai.ixnevio.core.llm.prompt;

public final class PromptGeneratorFactory {

  public static PromptGenerator getPromptGenerator(PromptType promptType) {
    if (promptType == PromptType.INPUT_VALUES_PROMPT) {
      return new InputValuesPromptGenerator();
    }
    throw new IllegalArgumentException("Unsupported prompt type");
  }

  private PromptGeneratorFactory(){
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
