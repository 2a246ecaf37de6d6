/*
 * Maps a prompt type to its generator: the input-values and wrong-path retry types both get a new
 * InputValuesPromptGenerator, and any other type throws IllegalArgumentException.
 */
package ai.ixnevio.core.llm.prompt;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PromptGeneratorFactory {

    public static PromptGenerator getPromptGenerator(final PromptType promptType) {
        switch (promptType) {
            case INPUT_VALUES_PROMPT, WRONG_PATH_CORRECTION_RETRY_PROMPT -> {
                return new InputValuesPromptGenerator();
            }
            default -> throw new IllegalArgumentException("Unsupported prompt type");
        }
    }
}
