/*
 * Immutable result holding a field's read-method name and its static and public flags.
 */
package ai.ixnevio.core.parser;

public record ReadMethodForFieldInfo(String readMethodForField, boolean staticReadMethodForField, boolean publicAccess) {
}
