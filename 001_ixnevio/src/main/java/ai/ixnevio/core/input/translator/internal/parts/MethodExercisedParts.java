/*
 * Holder for a method's name, parameters, result and throws-clause text.
 */
package ai.ixnevio.core.input.translator.internal.parts;

public record MethodExercisedParts(String methodName, String parameters, String result,
                                   String exceptionsFromThrows) {
}
