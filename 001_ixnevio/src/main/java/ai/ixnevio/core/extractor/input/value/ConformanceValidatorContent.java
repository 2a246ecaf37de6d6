/*
 * Content that a conformance validator visitor can be applied to, given a validation context and
 * the visitor in one call.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.input.codeless.validator.ConformanceValidatorVisitor;
import ai.ixnevio.core.input.codeless.validator.ContentConformanceValidatorContext;

public interface ConformanceValidatorContent {
    void accept(ContentConformanceValidatorContext contentConformanceValidatorContext, ConformanceValidatorVisitor conformanceValidatorVisitor);
}
