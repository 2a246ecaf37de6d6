/*
 * Decides which way a conditional jump goes while a method path is built, either from concrete
 * operand values or by adding a solver constraint that forces one branch. handle turns the one or
 * two compared stack values into Values. If they are filled, it reads the outcome through the
 * subclass's isCaseOfGoto; if not, it picks an outcome and has adjustValueOrAddSmtSolverConstraint
 * make it hold, flipping the choice when the constraint cannot be solved. Loop state kept in the
 * context and its test case path context decides whether a revisited if exits the loop. At the end
 * it moves the next index to the jump target and records a branch expression.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class IfInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        // The cast throws ClassCastException if any other instruction type reaches this handler.
        IfInstruction ifInstruction = (IfInstruction)instruction;
        Value value1 = getValue(methodPathBuilderContext, ifInstruction.getEvaluated());
        // Comparisons against zero or null have a single operand, so value2 stays null for them;
        // the subclasses in this package read only value1.
        Value value2 = ifInstruction.getEvaluated2() == null ? null : getValue(methodPathBuilderContext, ifInstruction.getEvaluated2());
        boolean isCaseOfGoto = false;
        // Concrete branch: when every operand is filled, or the subclass hook accepts value1 as
        // filled, the outcome is computed directly and no constraint is added.
        if ((value1.isFilled() && (value2 == null || value2.isFilled())) ||
                shouldConsiderAsFilled(methodPathBuilderContext, value1)) {
            isCaseOfGoto = this.isCaseOfGoto(value1, value2);
            // Inside a loop whose exit is not fixed, a forward if seen before on this path that
            // would fall through is forced to jump; for example an if at 10 with target 25 takes
            // 25 on its second visit.
            if (ifInstruction.isNestedInLoop() && methodPathBuilderContext.getTestCasePathContext().isHasLoopNotFixed() &&
                 methodPathBuilderContext.getTestCasePathContext().isInstructionAlreadyConsidered(ifInstruction.getIndex())
                    && !isCaseOfGoto && ifInstruction.getIndex() < ifInstruction.getIndexIfGoto()){
                        isCaseOfGoto = true;
                }else if ( ifInstruction.isNestedInLoop() &&
                        methodPathBuilderContext.getZ3ContextManager().alreadyHasSomeConstraint(value1, value2)){
                        // A constraint on these values already exists, so the if's index string
                        // and its computed outcome are parked in the context; the unfilled branch
                        // below stores them as one key, such as "12true".
                        methodPathBuilderContext.setIfFixedInsideALoopToAdd(instruction.getIndexStr());
                        methodPathBuilderContext.setIfFixedInsideALoopToAddEvaluation(isCaseOfGoto);
                }else if (methodPathBuilderContext.getLastGotoIndexBackward() != null){
                    // Otherwise any pending backward goto index is cleared, with its continue flag
                    // set to false.
                    methodPathBuilderContext.setLastGotoIndexBackward(null, false);
                }
        } else {
            // Forward jump: the target lies after this instruction, so a branch must be chosen.
            if (ifInstruction.getIndexIfGoto() > ifInstruction.getIndex()) {
                //We will first check if we already had passed in this if condition

                if (methodPathBuilderContext.getLastGotoIndexBackward() != null) {
                    // Stays true unless this in-loop if was already recorded with the same
                    // outcome.
                    boolean stopLoopAndReturn = true;
                    if(methodPathBuilderContext.getIfFixedInsideALoopToAdd() != null) {
                        // The key is the index string followed by the boolean, so each if has at
                        // most two keys: "12true" and "12false".
                        boolean passedInIfWithEvaluation = methodPathBuilderContext.getTestCasePathContext().isIfInstructionWithGoToAlreadyAdded(methodPathBuilderContext.getIfFixedInsideALoopToAdd() + methodPathBuilderContext.isIfFixedInsideALoopToAddEvaluation());
                        if (!passedInIfWithEvaluation) {
                            boolean passedInIfWithOppositeEvaluation = methodPathBuilderContext.getTestCasePathContext().isIfInstructionWithGoToAlreadyAdded(methodPathBuilderContext.getIfFixedInsideALoopToAdd() + !methodPathBuilderContext.isIfFixedInsideALoopToAddEvaluation());
                            if (!passedInIfWithOppositeEvaluation) {
                                // Neither outcome has been recorded yet, so the first one seen is
                                // stored.
                                methodPathBuilderContext.getTestCasePathContext().addIfInstructionWithGoTo(methodPathBuilderContext.getIfFixedInsideALoopToAdd() + methodPathBuilderContext.isIfFixedInsideALoopToAddEvaluation());
                            }
                        }else {
                            // Same outcome seen again: the loop is not stopped here and a branch
                            // is chosen below.
                            stopLoopAndReturn = false;
                        }
                    }
                    if (stopLoopAndReturn) {
                        //If the value is unknown its constraint cannot be calculated, otherwise the loop is treated as done
                        if(value1.getIxnevioType() != IxnevioType.UNKNOWN){
                            Integer nextIndex;
                            // After a continue, execution resumes at this if's jump target;
                            // otherwise it resumes just after the backward goto, so a goto at 40
                            // gives 41.
                            if (methodPathBuilderContext.isLastGotoIndexBackwardFromContinue()) {
                                nextIndex = ifInstruction.getIndexIfGoto();
                            } else {
                                nextIndex = methodPathBuilderContext.getLastGotoIndexBackward() + 1;
                            }
                            methodPathBuilderContext.setNextIndex(nextIndex);
                            methodPathBuilderContext.setLastGotoIndexBackward(null, false);
                            methodPathBuilderContext.getTestCasePathContext().setHasLoopNotFixed(true);
                            // Returning early skips both the goto adjustment and the branch record
                            // below.
                            return;
                        }else{
                            //Add the goTo constraint instead
                            isCaseOfGoto = true;
                        }
                    }
                } else {
                    //If we already passed in this if, we will then add the goTo constraint
                    isCaseOfGoto = methodPathBuilderContext.getTestCasePathContext().isIfInstructionWithGoToAlreadyAdded(instruction.getIndexStr())
                    ||
                    instruction.getIndexStr().equals(methodPathBuilderContext.getTestCasePathContext().getIfInstructionWithGoToNewScenario());
                }
                try {
                    // Adds the constraint for the chosen outcome, or fixes the value directly.
                    this.adjustValueOrAddSmtSolverConstraint(methodPathBuilderContext, value1, value2, isCaseOfGoto);
                    // Falling through is recorded under the plain index, so the next pass over
                    // this if takes the goto (see the else block above); this is skipped while an
                    // in-loop key is pending.
                    if (!isCaseOfGoto && methodPathBuilderContext.getIfFixedInsideALoopToAdd() == null) {
                        methodPathBuilderContext.getTestCasePathContext().addIfInstructionWithGoTo(instruction.getIndexStr());
                    }
                } catch (ConstraintNotSolvedException e) {
                    log.debug("Constraint would not solve the problem", e);
                    log.debug("Changing isCaseOfGoto = {}", isCaseOfGoto);
                    // The chosen outcome is unsatisfiable, so the opposite outcome is tried.
                    isCaseOfGoto = !isCaseOfGoto; // changing pass
                    try {
                        adjustValueOrAddSmtSolverConstraint(methodPathBuilderContext, value1, value2, isCaseOfGoto);
                    } catch (ConstraintNotSolvedException e1) {
                        log.debug("Constraint would not solve the problem even in the other case ", e1);
                        log.debug("Changing back isCaseOfGoto = {}", isCaseOfGoto);
                        isCaseOfGoto = !isCaseOfGoto; // changing pass
                        // Both outcomes failed: the first choice is restored, and the manager is
                        // told to skip its next add attempt. This third call is not caught, so its
                        // exception leaves handle.
                        methodPathBuilderContext.getZ3ContextManager().setSkipNextAddConstraintTryingFirst(true);
                        adjustValueOrAddSmtSolverConstraint(methodPathBuilderContext, value1, value2, isCaseOfGoto);
                    }
                }
            }else{
                //Backward jump: we are entering a loop
                methodPathBuilderContext.getTestCasePathContext().setHasLoopNotFixed(true);
            }

            // A jump inside a loop on a value that needs a reflection second check leaves the loop
            // marked as not fixed.
            if (ifInstruction.isNestedInLoop() && isCaseOfGoto && someValueNeedReflectionSecondCheck(value1, value2)) {
                methodPathBuilderContext.getTestCasePathContext().setHasLoopNotFixed(true);
            }
        }
        if(isCaseOfGoto) {
            // Only the goto outcome moves the next index; a fall-through keeps the normal
            // sequence.
            methodPathBuilderContext.adjustNextIndex(methodPathBuilderContext.getTestCasePathContext(),
                    ifInstruction.getIndexIfGoto(), ifInstruction.getIndex(), false);
        }
        if(ifInstruction.getBranchExpressionWithRange() != null){
            // The method name is attached only when the branch is in an internal method call.
            String internalMethodName = methodPathBuilderContext.isInternalMethod() ? methodPathBuilderContext.getMethodCalled().getName() : null;
            methodPathBuilderContext.addBranch(new BranchExpression(ifInstruction.getLineNumber(),
                    ifInstruction.getBranchExpressionWithRange().getExpression(),
                    ifInstruction.getBranchExpressionWithRange().getExpressionRange(),
                    getEvaluation(isCaseOfGoto, ifInstruction), internalMethodName, ifInstruction.getBranchExpressionWithRange().getExp()));
        }
    }

    private boolean someValueNeedReflectionSecondCheck(Value value1, Value value2) {
        return value1.isNeedReflectionSecondCheck()
                ||
                (value2 != null && value2.isNeedReflectionSecondCheck());
    }

    /**
     * Default hook: unfilled values are never treated as filled. The null-check handlers override
     * it.
     */
    protected boolean shouldConsiderAsFilled(MethodPathBuilderContext methodPathBuilderContext, Value value1){
        return false;
    }

    /**
     * A char becomes its code as an Integer ('A' gives 65); any other content is cast to Number,
     * so non-numeric content throws ClassCastException.
     */
    protected static Number getNumberFromContentValue(Value value){
        return value.getContentValue() instanceof Character character ? Integer.valueOf(character.charValue()) : (Number)value.getContentValue();
    }

    protected abstract boolean isCaseOfGoto(Value value1, Value value2);

    protected abstract void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext,
                                                                Value value1, Value value2, boolean isCaseOfGoto);

    /**
     * Prefers the real value already bound to the stack entry; a "this" reference resolves to the
     * target object; anything else gets a fresh value of the entry's class and generic type.
     */
    private Value getValue(MethodPathBuilderContext methodPathBuilderContext, StackValue evaluated){
        Value realValue = evaluated.getRealValue();
        if(realValue != null){
            return realValue;
        }
        if("this".equals(evaluated.getReference())){
            //A reference to this resolves to the target object
            return ValueCreator.createThisReturnValue(evaluated.getClassType(), methodPathBuilderContext.getTargetObjectValue());
        }else{
            return methodPathBuilderContext.getValueCreator().createNewValue(evaluated.getClassType(), evaluated.getGenericType());
        }
    }

    /**
     * Whitespace is removed before matching, and a leading "!" flips the subclass's answer: for
     * "!(a == b)" on a not-equal jump that falls through, the subclass gives true and the result
     * is false.
     */
    private boolean getEvaluation(boolean isCaseOfGoto, IfInstruction ifInstruction){
        String expression = ifInstruction.getBranchExpressionWithRange().getExpression().replaceAll("\\s", "");
        return expression.startsWith("!") != getEvaluation(isCaseOfGoto, expression);
    }

    protected abstract boolean getEvaluation(boolean isCaseOfGoto, String expression);

    /**
     * Makes both values share content. A filled (or filled-for-reflection) value1 wins over a
     * filled value2; when neither is filled, the copy goes from the value whose type inherits from
     * the other's. If the types are unrelated, nothing changes.
     */
    public static void adjustValuesToBeSameReference(Value value1, Value value2){
        if(value1.isFilled() || value1.isFilledForReflection()){
            value2.copy(value1, false);
            value2.valueUpdated();
            value2.copyWithCopySuggestedListener(value1);
        }else if(value2.isFilled() || value2.isFilledForReflection()){
            value1.copy(value2, false);
            value1.valueUpdated();
            value1.copyWithCopySuggestedListener(value2);
        }else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(value2.getValueType(), value1.getValueType())) {
            value2.copy(value1, false);
            value2.valueUpdated();
            value2.copyWithCopySuggestedListener(value1);
        }else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(value1.getValueType(), value2.getValueType())){
            value1.copy(value2, false);
            value1.valueUpdated();
            value1.copyWithCopySuggestedListener(value2);
        }
    }
}
