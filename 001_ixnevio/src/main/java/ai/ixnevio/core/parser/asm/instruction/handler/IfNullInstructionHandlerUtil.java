/*
 * Shares the helpers used by both null-check handlers. One marks a path unimportant when it sets
 * to null a parameter annotated as non-null. The other decides whether a reference can be treated
 * as filled, skipping a null constraint.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IfNullInstructionHandlerUtil {


    /**
     * Exact fully qualified names; annotations are matched only by these three strings.
     */
    private final String LOMBOK_NONNULL = "lombok.NonNull";
    private final String JAVAX_NONNULL = "javax.annotation.Nonnull";
    private final String JAKARTA_NOTNULL = "jakarta.validation.constraints.NotNull";

    static void checkIfNonNullAnnotationViolatedAndMarkUnimportant(MethodPathBuilderContext methodPathBuilderContext, Value valueNull){
        // Values without a uuid cannot be matched to a parameter, so the method returns with no
        // change.
        if(valueNull.getUuid() == null){
            //Only values with a uuid can be matched to parameters
            return;
        }
        // The first parameter of the called method whose stack entry holds a real value with the
        // same uuid is taken.
        MethodParameter methodParameter = methodPathBuilderContext.getMethodCalled().getParameters().stream().filter(
                p -> valueNull.getUuid().equals(p.getParserStackValue().getRealValue().getUuid()))
                .findFirst()
                .orElse(null);
        // Any one of the three annotations is enough.
        if(methodParameter != null &&
                methodParameter.getParameterAnnotations().stream().anyMatch(annotationInformation ->
                        LOMBOK_NONNULL.equals(annotationInformation.getCompleteName()) ||
                                JAVAX_NONNULL.equals(annotationInformation.getCompleteName()) ||
                                JAKARTA_NOTNULL.equals(annotationInformation.getCompleteName()) )
        ){
            // A null input here breaks the parameter's declared contract, so the path is flagged
            // rather than dropped.
            methodPathBuilderContext.setUnimportantPath(true);
        }
    }

    static boolean shouldConsiderAsFilledForIfNull(MethodPathBuilderContext methodPathBuilderContext, Value value1){
        // A uuid already recorded as not null is treated as filled, so the concrete check sees a
        // non-null value.
        if(methodPathBuilderContext.alreadyAddedUuidNotNull(value1.getUuid())){
            return true;
        }else{
            // For example an OBJECT with no content but a suggested content counts as filled, so
            // it takes the non-null outcome without a constraint.
            return List.of(IxnevioType.COLLECTION, IxnevioType.ARRAY, IxnevioType.OBJECT, IxnevioType.INPUT_STREAM).contains(value1.getIxnevioType())
                    && value1.getContent() == null && value1.getSuggestedContent() != null;
        }
    }

}
