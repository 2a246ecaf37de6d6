/*
 * Checks that a value type named in a path input can be resolved. Blank, "?" and Object types
 * pass, as do known IxnevioType names after array levels are stripped and classes the metadata
 * cache loads. Anything else gets a message appended to the caller's error list and returns false.
 */
package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.parser.asm.metadata.ClassMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.util.IxnevioCantFindClassException;

import com.google.inject.Singleton;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class ValueTypeValidator {

    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    public boolean validateOneValueType(
            String className,
            String testPathName,
            List<String> errors,
            String uuid,
            String valueType) {
        // These values need no lookup, so they pass before any array stripping or cache access.
        if (StringUtils.isEmpty(valueType) || "?".equals(valueType) || TypeUtil.isObjectClass(valueType)) {
            return true;
        }

        // Arrays are judged by their element type, so the error message names the element class
        // rather than the array.
        valueType = removeArrayNotationIfArrayType(valueType);
        IxnevioType ixnevioType = IxnevioType.getIxnevioType(valueType);

        if (ixnevioType != IxnevioType.UNKNOWN) {
            return true;
        }

        ClassMetadata classMetadata = null;
        // A lookup failure is swallowed and treated the same as a null result.
        try {
            classMetadata = MethodMetadataExtractorCache.getInstance().getClassMetadata(valueType, false, false);
        } catch (IxnevioCantFindClassException e) {
            // classMetadata stays null so the error is added below
        }
        if (classMetadata != null) {
            return true;
        }

        errors.add(
                "Class '"
                        + valueType
                        + "' used in variable '"
                        + uuid
                        + "' not found for path "
                        + testPathName
                        + " in class "
                        + ClassUtil.extractClassName(className));

        return false;
    }

    /**
     * Calls TypeUtil.arrayType until TypeUtil.isArray is false, so each nesting level is removed;
     * a non-array value comes back unchanged.
     */
    String removeArrayNotationIfArrayType(final String valueType) {
        String newValueType = valueType;
        boolean isArray = TypeUtil.isArray(newValueType);
        while (isArray) {
            newValueType = TypeUtil.arrayType(newValueType);
            isArray = TypeUtil.isArray(newValueType);
        }
        return newValueType;
    }
}
