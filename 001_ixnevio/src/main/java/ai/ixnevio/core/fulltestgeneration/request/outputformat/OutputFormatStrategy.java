/*
 * Produces the file-content section of a prompt from a context. PromptGenerator.create picks the
 * implementation.
 */
package ai.ixnevio.core.fulltestgeneration.request.outputformat;

import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;

public interface OutputFormatStrategy {
    String generatedOutputFormat(PromptGeneratorContext promptGeneratorContext);
}
