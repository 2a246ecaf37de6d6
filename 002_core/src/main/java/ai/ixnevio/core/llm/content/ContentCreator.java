/*
 * Common contract for turning a raw result value of a given type into content.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.content.Content;

public interface ContentCreator {
    public Content createContentForResultValue(Object resultValueForVariable, String variableType, String genericValueType, ClassLoader provider);
}
