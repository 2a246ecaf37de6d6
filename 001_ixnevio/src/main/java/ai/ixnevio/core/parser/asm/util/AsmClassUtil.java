/*
 * Converts ASM internal names, which use slashes, into dotted Java names.
 */
package ai.ixnevio.core.parser.asm.util;

import lombok.experimental.UtilityClass;

import org.objectweb.asm.Type;

@UtilityClass
public final class AsmClassUtil {

    public static String extractPackage(String name) {
        // "java/util/List" gives "java.util"; a name with no slash, meaning the default package,
        // gives null.
        return name.contains("/") ? name.substring(0, name.lastIndexOf("/")).replace("/", ".") : null;
    }

    public static String obtainClassNameFromInternalType(String name) {
        // A null name gives null.
        return name == null ? null : getClassName(Type.getObjectType(name));
    }

    public static String getClassName(Type type) {
        return type == null ? null : type.getClassName();
    }
}
