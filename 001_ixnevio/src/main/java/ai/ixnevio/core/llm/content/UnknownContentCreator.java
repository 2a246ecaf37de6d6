/*
 * Builds object content field by field for the class named in the Value's value type, matching
 * each field against the result. Each matched field gets a child Value, filled by the factory's
 * creator for its type, and the children go into an UnknownObjectContent that is set as the
 * suggestion. The suggestion is then improved and filled, and UNKNOWN-typed values are moved back
 * to suggestions. For MOCK values, the result may also supply the mock's name.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.llm.JsonFieldFinder;
import ai.ixnevio.core.parser.ClassModelCreatorSuggestionImprovementsUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class UnknownContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value valueOrig) {
        final Map<String, Value> propertiesMap = new HashMap<>();
        // Without a value type there is no class to inspect. A result equal to the string "null"
        // also produces no content.
        if (valueOrig.getValueType() == null || "null".equals(resultValue)) {
            return null;
        }
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(valueOrig.getValueType());
        List<Field> fieldList = classWrapper.getFields();
        for (Field field : fieldList) {
            String className = field.getType().getTypeName();
            String fieldName = field.getName();
            JsonFieldFinder jsonFieldFinder = new JsonFieldFinder(resultValue);
            Object fieldValue = jsonFieldFinder.findFieldValue(fieldName);
            if (fieldValue == null) {
                // Fallback for results keyed by getter name: a field named count is looked up as
                // getCount.
                String getterMethodName = "get" + StringUtils.capitalize(fieldName);
                fieldValue = jsonFieldFinder.findFieldValue(getterMethodName);
            }
            if (fieldValue != null) {
                IxnevioType ixnevioType = IxnevioType.getIxnevioType(className);
                // The child uuid extends the parent's, so parent abc and field name give abc-name.
                // The variable name passed down is extended the same way.
                Value value = Value.builder()
                        .ixnevioType(ixnevioType)
                        .valueType(className)
                        .uuid(valueOrig.getUuid() + "-" + fieldName)
                        .build();
                Content content = ContentCreatorFactory.getContentCreator(ixnevioType).
                        createContentForResultValue(fieldValue, testType, variableName + "-" + fieldName, value);
                if (content != null) {
                    value.setSuggestedContent(content);
                    // UNKNOWN-typed children keep the result only as a suggestion. Fields whose
                    // creator returns null are left out of the map entirely.
                    if (ixnevioType != IxnevioType.UNKNOWN) {
                        value.setContent(content);
                    }
                    propertiesMap.put(fieldName, value);
                }
            }
        }
        UnknownObjectContent unknownObjectContent = new UnknownObjectContent(valueOrig.getValueType(), propertiesMap, true, false);
        valueOrig.setSuggestedContent(unknownObjectContent);

        SuggestedValueFiller filler = new SuggestedValueFiller(new HashMap<>());
        ClassModelCreatorSuggestionImprovementsUtil.improveSuggestionForValue(valueOrig,
                testType, new HashSet<>(), new HashSet<>());
        filler.fill(valueOrig, variableName);

        // Unknown-typed values keep their filled content only as a suggestion
        valueOrig.getAllValues().forEach(value -> {
            if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
                value.setSuggestedContent(value.getContent());
                value.setContent(null);
            }
        });

        // A MOCK value may take its name from the result. A map is first reduced to its first
        // nested value, and the text is used only if it consists solely of letters, digits,
        // underscores and hyphens, so mockService qualifies and my service does not.
        if (valueOrig.getIxnevioType() == IxnevioType.MOCK) {
            if (resultValue instanceof HashMap<?,?> map){
                resultValue = NestedContentUtil.getValueFromHashMap(map);
            }
            String resultValueStr = resultValue.toString();
            Pattern validNamePattern = Pattern.compile("[_0-9A-Za-z-]+");
            if (validNamePattern.matcher(resultValueStr).matches()) {
                valueOrig.setNameForMock(resultValueStr);
            }
        }

        // Read back from valueOrig instead of returning unknownObjectContent, so the caller gets
        // the suggestion as the improvement, fill and UNKNOWN steps left it.
        return valueOrig.getSuggestedContent();
    }
}
