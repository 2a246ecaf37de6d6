/*
 * Decides conditional jumps while a method is being executed. handle resolves one or two operands
 * from the IfInstruction. When their values are concrete, or the state alone decides, the
 * subclass's isConditionMet picks the branch. Otherwise, for forward jumps, the subclass's
 * addConstraint adds an SMT constraint, and a fallback flips the decision when the constraint
 * cannot be solved. After that, a taken jump is recorded on the state, and a BranchExpression is
 * added whenever a source range exists. Subclasses supply isConditionMet, addConstraint and
 * expressionMatches, and may override isDecidedByState.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.IfInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBranchHandler implements InstructionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBranchHandler.class);
    /**
     * Overwritten at the start of every handle call; subclass isConditionMet code and unifyValues
     * read it, so both rely on handle having been called first.
     */
    protected ClassLoader classLoader;

    @Override
    public void handle(MethodExecutionState state, ClassLoader classLoader, Instruction instruction) {
        this.classLoader = classLoader;
        IfInstruction ifInstruction = (IfInstruction) instruction;
        Value value1 = resolveOperand(state, ifInstruction.getEvaluated());
        // Zero and null tests have no second operand, so value2 stays null, and the subclasses for
        // those tests ignore it.
        Value value2 = ifInstruction.getEvaluated2() == null ? null : resolveOperand(state, ifInstruction.getEvaluated2());
        boolean isCaseOfGoto = false;
        // Because && binds tighter than ||, this means "both operands are filled (or value2 is
        // absent)" OR "the subclass decides from state". The null handlers use the second form for
        // values already recorded as processed.
        if (value1.isFilled() && (value2 == null || value2.isFilled()) || isDecidedByState(state, value1)) {
            isCaseOfGoto = isConditionMet(value1, value2);
            // A forced goto index can override a not-taken result only for forward jumps, where
            // the target index exceeds the if index; backward jumps are never forced.
            if (state.getTestCasePathContext().hasForcedGotoIndices() && state.getTestCasePathContext().isForcedGotoIndex(ifInstruction.getIndex())
                    && !isCaseOfGoto && ifInstruction.getIndex() < ifInstruction.getIndexIfGoto()) {
                isCaseOfGoto = true;
            } else if (ifInstruction.isNestedInLoop() && state.getSmtSolver().containsLoopVariable(value1, value2)) {
                state.setOutputName(instruction.getIndexDescription());
                state.setFinished(isCaseOfGoto);
            } else if (state.getBranchEnd() != null) {
                state.setBranchEnd(null);
            }
        } else {
            // Only forward jumps are explored symbolically; a backward jump just marks the path
            // incomplete at the else branch below.
            if (ifInstruction.getIndexIfGoto() > ifInstruction.getIndex()) {
                if (state.getBranchEnd() != null) {
                    // The visited key is outputName followed by the finished flag, so name "x"
                    // with finished true gives "xtrue". If that key was already visited, no check
                    // is made. Otherwise the key is added, provided the opposite key ("xfalse")
                    // has not been seen.
                    boolean mustCheck = true;
                    if (state.getOutputName() != null) {
                        if (!state.getTestCasePathContext().containsVisitedBranch(state.getOutputName() + state.isFinished())) {
                            if (!state.getTestCasePathContext().containsVisitedBranch(state.getOutputName() + !state.isFinished())) {
                                state.getTestCasePathContext().addVisitedBranch(state.getOutputName() + state.isFinished());
                            }
                        } else {
                            mustCheck = false;
                        }
                    }

                    if (mustCheck) {
                        // When the operand's type is known, execution is restarted from the jump
                        // target, with the path marked incomplete. The early return skips
                        // recordBranch and the branch expression. An UNKNOWN type takes the jump
                        // instead.
                        if (value1.getIxnevioType() != IxnevioType.UNKNOWN) {
                            state.setBranchStart(ifInstruction.getIndexIfGoto());
                            state.setBranchEnd(null);
                            state.getTestCasePathContext().setIncomplete(true);
                            return;
                        } else {
                            isCaseOfGoto = true;
                        }
                    }
                } else {
                    // Without a pending branch end, the jump is taken only if this instruction was
                    // visited before. The first pass takes the fall-through and marks itself
                    // visited at the addVisitedBranch call below, so the next pass takes the jump.
                    isCaseOfGoto = state.getTestCasePathContext().containsVisitedBranch(instruction.getIndexDescription());
                }

                try {
                    // Three attempts in order: the chosen side; then the flipped side if that
                    // constraint fails; then the original side again, with unsolved constraints
                    // ignored. The third call sits outside any try, so an exception from it
                    // propagates to the caller.
                    addConstraint(state, value1, value2, isCaseOfGoto);
                    // The branch is marked visited only for a fall-through with no outputName
                    // whose first constraint succeeded; the flip path never marks it.
                    if (!isCaseOfGoto && state.getOutputName() == null) {
                        state.getTestCasePathContext().addVisitedBranch(instruction.getIndexDescription());
                    }
                } catch (ConstraintNotSolvedException e) {
                    LOGGER.debug("Constraint would not solve the problem", e);
                    LOGGER.debug("Changing isCaseOfGoto = {}", isCaseOfGoto);
                    isCaseOfGoto = !isCaseOfGoto;
                    try {
                        addConstraint(state, value1, value2, isCaseOfGoto);
                    } catch (ConstraintNotSolvedException e1) {
                        LOGGER.debug("Constraint would not solve the problem even in the other case ", e1);
                        LOGGER.debug("Changing back isCaseOfGoto = {}", isCaseOfGoto);
                        isCaseOfGoto = !isCaseOfGoto;
                        // ignore the unsolved constraint
                        state.getSmtSolver().setIgnoreUnsolvedConstraints(true);
                        addConstraint(state, value1, value2, isCaseOfGoto);
                    }
                }
            } else {
                state.getTestCasePathContext().setIncomplete(true);
            }

            // A loop-nested jump that was taken, with either operand needing a second reflection
            // check, leaves the path incomplete.
            if (ifInstruction.isNestedInLoop() && isCaseOfGoto && needsReflectionRecheck(value1, value2)) {
                state.getTestCasePathContext().setIncomplete(true);
            }
        }

        if (isCaseOfGoto) {
            // The target index and the source index are recorded only for jumps that were taken;
            // fall-throughs record nothing here.
            state.recordBranch(ifInstruction.getIndexIfGoto(), ifInstruction.getIndex());
        }
        if (ifInstruction.getSourceRange() != null) {
            // The caller name is filled in only during symbolic execution and is null otherwise.
            String callerName = state.isSymbolicExecution() ? state.getMethodInformation().getName() : null;
            state.addBranchExpression(new BranchExpression(ifInstruction.getLineNumber(),
                    ifInstruction.getSourceRange().getExpression(),
                    ifInstruction.getSourceRange().getExpressionRange(),
                    matchesBranchExpression(isCaseOfGoto, ifInstruction), callerName,
                    ifInstruction.getSourceRange().getExp()));
        }
    }

    private boolean needsReflectionRecheck(Value value1, Value value2) {
        // value2 may be null for single-operand branches; the && short-circuits before it is
        // dereferenced.
        return value1.isNeedReflectionSecondCheck() ||
                value2 != null && value2.isNeedReflectionSecondCheck();
    }

    /**
     * The default of false lets only filled values select the concrete path; the null-check
     * subclasses override it to use processed UUIDs.
     */
    protected boolean isDecidedByState(MethodExecutionState state, Value value) {
        return false;
    }

    /**
     * Build a constraint given as SMT expression
     */
    protected abstract void addConstraint(MethodExecutionState state, Value value1,
                                          Value value2, boolean isCaseOfGoto);

    protected static Number toNumber(Value value) {
        // A Character becomes its code point, so 'A' gives 65. Any other content must be a Number,
        // or the cast throws ClassCastException; null content yields null, and a later intValue
        // call on it then throws.
        return value.getContentValue() instanceof Character character
                ? Integer.valueOf(character.charValue())
                : (Number) value.getContentValue();
    }

    /**
     * An existing value is returned unchanged. A stack value referencing "this" gets a this-value
     * of its class type. Anything else gets a fresh value built from its class type and generic
     * type.
     */
    private Value resolveOperand(MethodExecutionState state, StackValue stackValue) {
        Value value = stackValue.getValue();
        if (value != null) {
            return value;
        }
        if ("this".equals(stackValue.getReference())) {
            return ValueCreator.createThisReturnValue(stackValue.getClassType());
        }
        return state.getValueCreator().createNewValue(stackValue.getClassType(), stackValue.getGenericType());
    }

    private boolean matchesBranchExpression(boolean isCaseOfGoto, IfInstruction ifInstruction) {
        // Whitespace is removed first, so "! (a == b)" becomes "!(a==b)". The != on booleans is an
        // XOR: a leading "!" inverts what expressionMatches returns.
        String exp = ifInstruction.getSourceRange().getExpression().replaceAll("\\s", "");
        return exp.startsWith("!") != expressionMatches(isCaseOfGoto, exp);
    }

    protected abstract boolean isConditionMet(Value value1, Value value2);

    protected abstract boolean expressionMatches(boolean isCaseOfGoto, String exp);

    /**
     * Copies from whichever side is filled (or filled for reflection), preferring value1 as the
     * source. If neither is filled, it copies across the type hierarchy: value1 goes into value2
     * when value1's type is value2's type or a subtype, and the reverse otherwise. If no case
     * applies, nothing changes. It uses the classLoader field, so handle must have run first.
     */
    public void unifyValues( Value value1, Value value2) {
        ClassUtil classUtil = new ClassUtil(classLoader);
        if (value1.isFilled() || value1.isFilledForReflection()) {
            value2.copy(classLoader, value1, false);
            // Each copy runs in the same order: copy, then valueUpdated, then the listener copy.
            value2.valueUpdated();
            value2.copyWithCopySuggestedListener(classLoader, value1);
        } else if (value2.isFilled() || value2.isFilledForReflection()) {
            value1.copy(classLoader, value2, false);
            value1.valueUpdated();
            value1.copyWithCopySuggestedListener(classLoader, value2);
        } else if (classUtil.isSecondClassInheritsFromFirstOrSame(value2.getValueType(), value1.getValueType())) {
            value2.copy(classLoader, value1, false);
            value2.valueUpdated();
            value2.copyWithCopySuggestedListener(classLoader, value1);
        } else if (classUtil.isSecondClassInheritsFromFirstOrSame(value1.getValueType(), value2.getValueType())) {
            value1.copy(classLoader, value2, false);
            value1.valueUpdated();
            value1.copyWithCopySuggestedListener(classLoader, value2);
        }
    }
}
