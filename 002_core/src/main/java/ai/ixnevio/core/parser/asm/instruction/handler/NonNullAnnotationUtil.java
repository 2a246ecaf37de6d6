/*
 * Marks the execution state as exhausted when a value being forced to null belongs to a method
 * parameter that carries a Lombok, javax or Jakarta non-null annotation. The null-check handlers
 * call it on their null-assuming side.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter;

public final class NonNullAnnotationUtil {

    private static final String NON_NULL_LOMBOK = "lombok.NonNull";
    private static final String NON_NULL_JAVAX = "javax.annotation.Nonnull";
    private static final String NON_NULL_JAKARTA = "jakarta.validation.constraints.NotNull";

    private NonNullAnnotationUtil() {
        // The private constructor throws, so reflection cannot create an instance either.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static void markNonNullParameter(MethodExecutionState state, Value value) {
        // A value with no UUID cannot be matched to a parameter, so it is ignored.
        if (value.getUuid() == null) {
            return;
        }
        // A parameter matches by the UUID of its stack value's value, and the first match wins;
        // each parameter's stack value must hold a non-null value, or the lambda throws
        // NullPointerException.
        Parameter parameter = state.getMethodInformation().getParameters().stream()
                .filter(p -> value.getUuid().equals(p.getParserStackValue().getValue().getUuid()))
                .findFirst().orElse(null);
        // Annotations are compared by complete name against the three constants, so an annotation
        // with any other name, such as a differently packaged NonNull, leaves the state unchanged.
        if (parameter != null && parameter.getParameterAnnotations().stream()
                .anyMatch(ann -> NON_NULL_LOMBOK.equals(ann.getCompleteName())
                        || NON_NULL_JAVAX.equals(ann.getCompleteName())
                        || NON_NULL_JAKARTA.equals(ann.getCompleteName()))) {
            state.setExhausted(true);
        }
    }
}
