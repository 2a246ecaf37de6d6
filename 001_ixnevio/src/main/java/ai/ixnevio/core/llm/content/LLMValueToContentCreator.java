/*
 * Resolves the content of one variable on one path from the map of values filled in by the LLM.
 * The lookup key is the uuid, or the variable name when the uuid is null. Content already in the
 * map is returned directly. A raw LLM value is converted by the creator for the value's type and
 * written back, and anything else gives null.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.llm.PathToValueMap;
import ai.ixnevio.core.llm.util.LLMValueUtil;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class LLMValueToContentCreator {
    private final String pathID;
    private final String uuid;
    private final String variableName;
    private final String className;
    private final String sourceCodeMethodModelSignature;
    private final Value value;
    private final TestType testType;

    public Content getContentFromLLMFilledMap() {
        final String effectiveUuid;
        effectiveUuid = (uuid != null) ? uuid : variableName;
        Object result = PathToValueMap.getValueFromMap(className, pathID, effectiveUuid, sourceCodeMethodModelSignature);
        // Content already stored under this key is returned unchanged, so a stored conversion is
        // reused rather than redone.
        if (result instanceof Content) {
            return (Content) result;
        }

        // Raw values are converted only when a uuid exists, because the write-back needs it; a
        // value found by variable name alone gives null.
        if (result != null && uuid != null) {
            try {

                Content content = ContentCreatorFactory
                        .getContentCreator(IxnevioType.getIxnevioType(value.getValueType()))
                        .createContentForResultValue(result, testType, variableName, value);
                updatePathToValueMapWithContent(content, uuid);
                return content;

            } catch (IllegalArgumentException e) {
                log.error("Error occurred while creating content: " + e.getMessage());
                return null;
            }
        }
        // Not in LLM output. don't add anything
        return null;
    }

    private void updatePathToValueMapWithContent(Content content, String fieldUuid) {

        if(content != null && fieldUuid != null) {
            PathToValueMap.putValueToMap(className, pathID, fieldUuid, content, sourceCodeMethodModelSignature);

            // Properties of an unknown object are stored as well, under ids derived from the
            // parent uuid and the property key, and nested unknown objects recurse the same way.
            if (content instanceof UnknownObjectContent) {
                ((UnknownObjectContent) content).getPropertiesMap()
                        .forEach((key, val) -> {
                            updatePathToValueMapWithContent(
                                    val.getContent(),
                                    LLMValueUtil.getFieldValueUuid(fieldUuid, key));
                        });
            }
        }
    }
}
