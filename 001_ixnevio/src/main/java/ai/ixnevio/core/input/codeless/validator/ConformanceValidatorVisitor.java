package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;

/**
 * Each content type calls the overload for its own type through accept, so a new content type
 * needs a new overload here and in every implementation.
 */
public interface ConformanceValidatorVisitor {

    /**
     * Visit method to validate a static method return content against the conformance validator context.
     *
     * @param context The context containing information about the conformance validation.
     * @param staticMethodReturnContent The static method return content to be validated.
     */
    void visit(ContentConformanceValidatorContext context, StaticMethodReturnContent staticMethodReturnContent);

    /**
     * Visit method to validate a method return content from a value against the conformance validator context.
     *
     * @param context The context containing information about the conformance validation.
     * @param methodReturnContentFromValue The method return content from a value to be validated.
     */
    void visit(ContentConformanceValidatorContext context, MethodReturnContentFromValue methodReturnContentFromValue);

    /**
     * Visit method to validate a static field return content against the conformance validator context.
     *
     * @param context The context containing information about the conformance validation.
     * @param staticFieldReturnContent The static field return content to be validated.
     */
    void visit(ContentConformanceValidatorContext context, StaticFieldReturnContent staticFieldReturnContent);

    /**
     * Visit method to validate a regular content against the conformance validator context.
     *
     * @param context The context containing information about the conformance validation.
     * @param regularContent The regular content to be validated.
     */
    void visit(ContentConformanceValidatorContext context, RegularContent regularContent);
}
