/*
 * Resolves a lookupswitch instruction while a method path is being built. It turns the switch
 * operand into a Value, picks the case to follow, records a branch for switches that are not
 * string switches, and sets the next instruction index from that case. When the operand is filled,
 * the case whose key matches is taken directly. Otherwise, cases are tried in order: each adds an
 * equality constraint to the Z3 context and is recorded in the test-case path context as taken, so
 * later paths skip it. If no case can be taken, the default is used and a failure reason is
 * marked.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.source.ParsedSourceCode;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.expression.creator.EqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LookupSwitchInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {

        LookupSwitchInstruction lookupSwitchInstruction = (LookupSwitchInstruction) instruction;

        Value value = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(lookupSwitchInstruction.getEvaluated(), methodPathBuilderContext.getTargetObjectValue());
        // A filled operand has a concrete key to look up; an unfilled one needs constraint solving
        // to pick a case.
        LookupSwitchInstruction.CaseExpression caseExpression = value.isFilled() ?
                getNextLabel(lookupSwitchInstruction, value) :
                getNextLabel(lookupSwitchInstruction, value, methodPathBuilderContext);

        // String switches add no branch here, and they also get no equality constraint in
        // adjustConstraintsAndAddNewPath.
        if (!lookupSwitchInstruction.isStringSwitch()) {
            // The method name is attached to the branch only when the path runs inside an internal
            // method call.
            String internalMethodName = methodPathBuilderContext.isInternalMethod() ?
                    methodPathBuilderContext.getMethodCalled().getName() :
                    null;
            methodPathBuilderContext.addBranch(new BranchExpression(lookupSwitchInstruction.getLineNumber(),
                    caseExpression.expression() != null ? caseExpression.expression().getExpression() : null,
                    caseExpression.expression() != null ? caseExpression.expression().getExpressionRange() : null,
                    true,
                    internalMethodName,
                    caseExpression.expression() != null ? caseExpression.expression().getExp() : null));
        }
        // The default case also supplies a gotoIndex, so control always moves on, even when no
        // case was solvable.
        methodPathBuilderContext.setNextIndex(caseExpression.gotoIndex());
    }

    private LookupSwitchInstruction.CaseExpression getNextLabel(LookupSwitchInstruction lookupSwitchInstruction,
                                                                Value valueEvaluated,
                                                                MethodPathBuilderContext methodPathBuilderContext) {
        for (LookupSwitchInstruction.CaseExpression caseExpression : lookupSwitchInstruction.getCasesExpressions()) {
            // This key pairs the switch's own index with the case target; with an index string
            // "12" and a gotoIndex of 40, the key is "12 40".
            String ifInstructionWithGoTo = lookupSwitchInstruction.getIndexStr() + " " + caseExpression.gotoIndex();
            //TODO look if it makes sense to do the isIfInstructionWithGoToAlreadyAdded for general branch
            if (lookupSwitchInstruction.getDefaultExpression().gotoIndex() != caseExpression.gotoIndex() &&
                    !methodPathBuilderContext.getTestCasePathContext().isIfInstructionWithGoToAlreadyAdded(ifInstructionWithGoTo) &&
                    adjustConstraintsAndAddNewPath(methodPathBuilderContext, valueEvaluated, caseExpression, ifInstructionWithGoTo,
                            lookupSwitchInstruction)) {
                // The first case that passes all three checks is chosen; the checks short-circuit,
                // so a case already taken never adds a constraint.
                return caseExpression;
            }
        }
        // Reached when every non-default case was skipped, was already taken, or failed to solve.
        markPathUnimportantCaseOfSwitchWithEnumAndAllCasesTreated(lookupSwitchInstruction, methodPathBuilderContext);
        methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.LOOKUP_SWITCH_INSTRUCTION_FAILURE);
        return lookupSwitchInstruction.getDefaultExpression();
    }

    /**
     * Marks the path unimportant only for an enum switch whose default expression text equals the
     * uninterpreted-branch message for this switch's line.
     */
    private static void markPathUnimportantCaseOfSwitchWithEnumAndAllCasesTreated(LookupSwitchInstruction lookupSwitchInstruction, MethodPathBuilderContext methodPathBuilderContext) {
        if(lookupSwitchInstruction.isEnumSwitch() && lookupSwitchInstruction.getDefaultExpression().expression()!=null &&
                lookupSwitchInstruction.getDefaultExpression().expression().getExpression()!=null) {
            String uninterpretedBranchExpressionMessage = ParsedSourceCode.getUninterpretedBranchExpressionMessage(lookupSwitchInstruction.getLineNumber());
            if(lookupSwitchInstruction.getDefaultExpression().expression().getExpression().equals(uninterpretedBranchExpressionMessage)) {
                methodPathBuilderContext.setUnimportantPath(true);
            }
        }
    }

    /**
     * Returns true only if no ConstraintNotSolvedException is thrown. The goto key is recorded
     * only after the constraint succeeds, so a case that failed can be tried again on another
     * path.
     */
    private boolean adjustConstraintsAndAddNewPath(MethodPathBuilderContext methodPathBuilderContext, Value valueEvaluated,
                                                   LookupSwitchInstruction.CaseExpression caseExpression, String ifInstructionWithGoTo,
                                                   LookupSwitchInstruction lookupSwitchInstruction) {
        try {
            if (!lookupSwitchInstruction.isStringSwitch()) {
                // The constraint fixes the operand equal to this case's key, with the key built as
                // an int value.
                methodPathBuilderContext.getZ3ContextManager().createExpression(new EqualsExpressionCreator(valueEvaluated, ValueCreator.createValueInt(caseExpression.caseIndex()), true));
            }
            methodPathBuilderContext.getTestCasePathContext().addIfInstructionWithGoTo(ifInstructionWithGoTo);
            return true;
        } catch (ConstraintNotSolvedException e) {
            log.debug("Constraint would not solve the problem. Will try next case of default.", e);
        }
        return false;
    }

    /**
     * Character operands are compared by their code, so 'A' becomes 65 and matches a case with key
     * 65; any other content is cast to Integer. If no key matches, the default case is returned.
     */
    private LookupSwitchInstruction.CaseExpression getNextLabel(LookupSwitchInstruction lookupSwitchInstruction, Value valueEvaluated) {

        Integer key = (valueEvaluated.getContentValue() instanceof Character) ?
                (int)((Character) valueEvaluated.getContentValue()).charValue() : (Integer) valueEvaluated.getContentValue();

        return lookupSwitchInstruction.getCasesExpressions()
                .stream().filter(it -> key.equals(it.caseIndex()))
                .findFirst()
                .orElseGet(lookupSwitchInstruction::getDefaultExpression);
    }

}
