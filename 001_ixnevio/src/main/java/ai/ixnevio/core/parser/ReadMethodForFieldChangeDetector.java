/*
 * Finds the method that reads a field of a class and returns its name with static and public
 * flags. A JavaBeans getter descriptor from the cached class wrapper is tried first. Next comes a
 * non-abstract method named get plus the capitalized field name, found through cached method
 * metadata, then one named is plus that name. Null means none was found.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;

import com.google.inject.Singleton;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class ReadMethodForFieldChangeDetector {
    public ReadMethodForFieldInfo getReadMethodForFieldInfo(String className, String fieldName) {
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
        PropertyDescriptor getterDescriptor = classWrapper.getGetterDescriptor(fieldName, true);

        if (getterDescriptor != null) {
            java.lang.reflect.Method getterMethod = getterDescriptor.getReadMethod();
            String getterMethodName = getterMethod.getName();
            return new ReadMethodForFieldInfo(getterMethodName,
                    java.lang.reflect.Modifier.isStatic(getterMethod.getModifiers()),
                    java.lang.reflect.Modifier.isPublic(getterMethod.getModifiers()));
        }

        // Example: field "active" tries "getActive", then "isActive"; capitalize changes only the
        // first character.
        String methodNameGet = "get" + StringUtils.capitalize(fieldName);
        ReadMethodForFieldInfo readMethodForFieldInfo = getAndCreateReadMethodForFieldInfo(className, methodNameGet);
        if (readMethodForFieldInfo == null) {
            String methodNameIs = "is" + StringUtils.capitalize(fieldName);
            readMethodForFieldInfo = getAndCreateReadMethodForFieldInfo(className, methodNameIs);
        }

        return readMethodForFieldInfo;
    }

    ReadMethodForFieldInfo getAndCreateReadMethodForFieldInfo(String className, String methodNameGet) {
        // When several metadata entries match, only the first one is used.
        List<MethodMetadata> methodMetadataList = MethodMetadataExtractorCache.getInstance().getMethodMetadataNotAbstract(className, methodNameGet, 0);
        if (methodMetadataList.isEmpty()) {
            return null;
        }
        MethodMetadata methodMetadata = methodMetadataList.get(0);
        return new ReadMethodForFieldInfo(methodMetadata.getName(),
                Modifier.isStatic(methodMetadata.getAccess()),
                Modifier.isPublic(methodMetadata.getAccess()));
    }
}
