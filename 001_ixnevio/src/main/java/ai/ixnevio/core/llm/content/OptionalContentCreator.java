/*
 * Wraps an optional's inner value. The original Value's generic type string becomes a fresh inner
 * Value, which the factory's creator for that type fills, or the null creator when the result is
 * null. The OptionalContent built around it is stored as both content and suggestion of the
 * original.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class OptionalContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value valueOrig) {
        String genericValueType = valueOrig.getGenericValueType();
        IxnevioType ixnevioType = IxnevioType.getIxnevioType(genericValueType);
        Value value = new Value(ixnevioType, genericValueType);
        // Only the side effects on value matter here: the returned content is dropped, and
        // OptionalContent wraps value as the creator left it.
        if (resultValue == null) {
            new NullContentCreator().createContentForResultValue(null, testType, variableName, value);
        } else {
            ContentCreatorFactory.getContentCreator(ixnevioType).createContentForResultValue(resultValue, testType, variableName, value);
        }
        Content content = new OptionalContent(value);
        valueOrig.setContent(content);
        valueOrig.setSuggestedContent(content);
        return content;
    }

}
