/*
 * Builds RegularContent holding a class name when the LLM value names a class that ClassUtil can
 * resolve. The literal "null" or an unresolvable name gives null and leaves the target value
 * unchanged.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;

public class ClassContentCreator implements ContentCreator {

    @Override
    public Content createContentForResultValue(Object resultValue, TestType testType, String variableName, Value valueOrig) {
        String className = NestedContentUtil.getObjectValueOrFirstHashMapValue(resultValue);
        if (!"null".equals(className) && ClassUtil.getClassOrNull(className) != null) {
            String classType = TypeUtil.fromClassToClassTypeForPrimitives(className);
            RegularContent content = RegularContent.create(classType);
            valueOrig.setContent(content);
            valueOrig.setSuggestedContent(content);
            return content;
        }
        // The non-map collection path drops elements whose content is null, so an unresolvable
        // class name removes that element.
        return null;
    }

}
