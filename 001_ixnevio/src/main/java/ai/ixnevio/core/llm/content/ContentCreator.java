package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;

/**
 * Implementations here also store the created content on valueOrig as both content and suggested
 * content. A null return means nothing was stored.
 */
public interface ContentCreator {

    /**
     * Set contents for LLM given values
     *
     * @param resultValue value given by the LLM
     * @return created content
     */

    Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value valueOrig);

}
