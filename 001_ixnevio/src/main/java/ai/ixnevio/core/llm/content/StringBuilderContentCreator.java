/*
 * Turns a result into StringBuilderContent. NestedContentUtil flattens the result into leaf
 * values, and each leaf becomes a BASIC java.lang.String Value filled by the BASIC creator. The
 * resulting list is stored as content and suggestion of the original Value.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class StringBuilderContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value valueOrig) {
        List<Value> valueList = new ArrayList<>();
        List<Object> resultList = NestedContentUtil.getValuesFromHashMap(resultValue);
        for (Object resultValueElements : resultList) {
            Value value = new Value(IxnevioType.BASIC, "java.lang.String");
            // The creator's return value is unused; each element Value carries whatever the BASIC
            // creator set on it. A plain String result yields exactly one element.
            ContentCreatorFactory.getContentCreator(IxnevioType.BASIC).
                    createContentForResultValue(resultValueElements, testType, variableName, value);
            valueList.add(value);
        }
        Content content = new StringBuilderContent(null, valueList);
        valueOrig.setContent(content);
        valueOrig.setSuggestedContent(content);
        return content;
    }

}
