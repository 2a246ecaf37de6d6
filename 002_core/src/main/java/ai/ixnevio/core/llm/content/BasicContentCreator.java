/*
 * Converts a single result value into regular content: the value is read as a string, then either
 * matched to an enum constant name or cast to the variable's type by TypeUtil.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;

import java.util.Arrays;
import java.util.List;

public class BasicContentCreator implements ContentCreator {


    @Override
    public Content createContentForResultValue(Object resultValueForVariable,
                                               String variableType,
                                               String genericValueType,
                                               ClassLoader provider) {
        // A map result contributes its first value, so {value=5} reads as "5".
        String value = ResultValueUtil.firstValueAsString(resultValueForVariable);
        Object converted;
        var ixnevioType = IxnevioType.getIxnevioType(provider, variableType);
        if (ixnevioType == IxnevioType.ENUM) {
            converted = resolveEnumConstant(value, variableType, provider);
        } else {
            TypeUtil typeUtil = new TypeUtil(provider);
            converted = typeUtil.cast(value, variableType);
        }
        return RegularContent.create(converted);
    }

    /**
     * Strips any qualifier up to the last dot, so "Color.RED" becomes "RED", and returns that name
     * only if the enum declares it; otherwise it returns null, which then becomes the content.
     */
    public String resolveEnumConstant(String value, String variableType, ClassLoader provider) {
        if (value.contains(".")) {
            value = value.substring(value.lastIndexOf(".") + 1);
        }
        ClassUtil classUtil = new ClassUtil(provider);
        List<String> constants = Arrays.asList(classUtil.getEnumConstantNames(variableType));
        if (constants.contains(value)) {
            return value;
        }
        return null;
    }


}
