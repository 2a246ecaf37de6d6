package ai.ixnevio.core.common.constants;

/**
 * Enum representing different access modifiers for Java classes, methods, and fields.
 *
 * <p> This enum includes the following access levels:
 * PUBLIC, PRIVATE, PROTECTED, and PACKAGE_PRIVATE. * </p>
 *
 */
public enum AccessModifiers {
    PUBLIC,
    PRIVATE,
    PROTECTED,
    PACKAGE_PRIVATE
}
