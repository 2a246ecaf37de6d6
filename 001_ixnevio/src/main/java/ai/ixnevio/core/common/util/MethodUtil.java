package ai.ixnevio.core.common.util;

import ai.ixnevio.core.common.constants.AccessModifiers;

import org.objectweb.asm.Opcodes;

/**
 * Tests on the access flags of a method (or class or field) as ASM reports them
 * ({@code Opcodes.ACC_*}). The members are declared static by hand, not through Lombok, so that
 * callers may import them statically.
 */
public final class MethodUtil {

    private MethodUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static boolean isPublicAccess(int access) {
        return (access & Opcodes.ACC_PUBLIC) != 0;
    }

    public static boolean isPrivateAccess(int access) {
        return (access & Opcodes.ACC_PRIVATE) != 0;
    }

    public static boolean isProtectedAccess(int access) {
        return (access & Opcodes.ACC_PROTECTED) != 0;
    }

    public static boolean isStaticAccess(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public static boolean isSyntheticAccess(int access) {
        return (access & Opcodes.ACC_SYNTHETIC) != 0;
    }

    public static boolean isNativeAccess(int access) {
        return (access & Opcodes.ACC_NATIVE) != 0;
    }

    public static boolean isBridgeAccess(int access) {
        return (access & Opcodes.ACC_BRIDGE) != 0;
    }

    /**
     * The visibility the flags give: public, private or protected, and package-private when none
     * of the three is set.
     */
    public static AccessModifiers modifier(int access) {
        if (isPublicAccess(access)) {
            return AccessModifiers.PUBLIC;
        }
        if (isPrivateAccess(access)) {
            return AccessModifiers.PRIVATE;
        }
        if (isProtectedAccess(access)) {
            return AccessModifiers.PROTECTED;
        }
        return AccessModifiers.PACKAGE_PRIVATE;
    }
}
