/*
 * Content creator that never builds content: every call returns null and leaves the passed Value
 * untouched.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;

public class NullContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value value) {
        return null;
    }
}
