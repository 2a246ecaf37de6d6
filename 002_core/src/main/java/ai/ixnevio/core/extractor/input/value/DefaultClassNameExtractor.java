/*
 * Delegates both extractions to ClassUtil; for type names it first keeps only the last
 * space-separated token, and blank or null input gives an empty string.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.common.util.ClassUtil;

import org.apache.commons.lang3.StringUtils;

public class DefaultClassNameExtractor implements ClassNameExtractor {

    @Override
    public String extractClassName(String type) {
        return ClassUtil.extractClassName(type);
    }

    @Override
    public String extractTypeName(String type) {
        if (StringUtils.isNotBlank(type)) {
            // For "final Foo" the split gives ["final", "Foo"], so "Foo" is kept.
            String[] parts = type.split(" ");
            type = parts[parts.length - 1];
            return ClassUtil.extractClassName(type);
        }
        return "";
    }
}
