package ai.ixnevio.core.fulltestgeneration.request.outputformat;

import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGenerator;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;

import lombok.NoArgsConstructor;

/**
 * Used when there is no existing test file: emits only the source file, wrapped in
 * triple-backtick fences.
 */
@NoArgsConstructor
public class DefaultOutputFormatStrategy implements OutputFormatStrategy {
    @Override
    public String generatedOutputFormat(PromptGeneratorContext promptGeneratorContext) {
        StringBuilder outPutBuilder = new StringBuilder();
        outPutBuilder.append(" Source Code file: ")
                .append(promptGeneratorContext.className())
                .append(" \n``` ")
                .append(promptGeneratorContext.sourceFileCode())
                .append(" ```\n");

        // JSON-escapes the whole block so it can be embedded in a request payload.
        return PromptGenerator.getString(outPutBuilder);
    }
}
