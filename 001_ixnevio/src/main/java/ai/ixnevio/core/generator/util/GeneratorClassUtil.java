/*
 * Picks the name a generated test should write for a class. The type is normalized with
 * ClassUtil.standardTypeName. Without output data the simple class name is returned. With output
 * data it also requests an import and registers the class in use, then returns the simple name
 * when ClassInfo reports it unique, else the full canonical name.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.variables.ClassInfo;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for handling class
 */
@UtilityClass
public class GeneratorClassUtil {


    public static String extractClassNameForImport(String canonicalClassType, final TestOutputData testOutputData) {
        if (StringUtils.isNotBlank(canonicalClassType)) {
            canonicalClassType = ClassUtil.standardTypeName(canonicalClassType);
            if (testOutputData == null) {
                return ClassUtil.extractClassName(canonicalClassType);
            }

            ImportUtil.addImportStatement(canonicalClassType, testOutputData);
            final ClassInfo classInfo = ClassInfo.getOrAddClassInUse(canonicalClassType, testOutputData);
            return classInfo.isUnique() ? ClassUtil.extractClassName(canonicalClassType) : canonicalClassType;
        }
        // A null or blank type is returned as given, with no import or registration.
        return canonicalClassType;
    }
}
