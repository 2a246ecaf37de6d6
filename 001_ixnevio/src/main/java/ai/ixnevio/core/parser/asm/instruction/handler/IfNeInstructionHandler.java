/*
 * Handles the jump taken when the single operand is non-zero, which for boolean content means
 * true. Booleans get a boolean equality constraint, and other types are constrained against an int
 * zero. The source text then decides whether the branch counts as true.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.EqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.IfHandlerBooleanEqualsExpressionCreator;

public class IfNeInstructionHandler extends IfInstructionHandler {
    @Override
    protected boolean isCaseOfGoto(Value value1, Value value2) {
        // Boolean content is itself the outcome: true jumps.
        if(value1.getContentValue() instanceof Boolean isGoTo){
            return isGoTo;
        }
        // Char, byte or short content jumps when its numeric value is not zero.
        if(value1.getContentValue() instanceof Character || value1.getContentValue() instanceof Byte || value1.getContentValue() instanceof Short){
            // These small types are widened to int first, so a char of code 0 does not jump.
            return getNumberFromContentValue(value1).intValue() != 0;
        }
        // Any other content jumps unless it equals the Integer zero.
        return !Integer.valueOf(0).equals(value1.getContentValue());
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // For "a!=b" a jump gives true; for "a==b" a fall-through gives true; text with neither
        // operator, such as a bare flag, follows the jump flag.
        boolean containsDifferent = expression.contains("!=");
        boolean containsEquals = expression.contains("==");
        return (containsDifferent && isCaseOfGoto) || (containsEquals && !isCaseOfGoto) ||
                (!containsDifferent && !containsEquals && isCaseOfGoto);
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext,
                                                       Value value, Value secondValue, boolean isCaseOfGoto) {
        // The check uses the declared type name, so only a primitive boolean takes the boolean
        // creator.
        if(value.getValueType().equals("boolean")){
            methodPathBuilderContext.getZ3ContextManager().createExpression(
                    new IfHandlerBooleanEqualsExpressionCreator(value, isCaseOfGoto));
        }else {
            // The flag is negated because jumping means the value is not equal to zero.
            methodPathBuilderContext.getZ3ContextManager().createExpression(
                    new EqualsExpressionCreator(value, ValueCreator.createValueIntZero(), !isCaseOfGoto));
        }
    }
}
