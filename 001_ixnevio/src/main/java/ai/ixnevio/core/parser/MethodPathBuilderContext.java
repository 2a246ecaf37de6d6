/*
 * Holds the mutable state built up while one path through a method's instructions is walked: path
 * instructions, branch expressions, visited lines, field writes, the return value and the index of
 * the next instruction to process. Control flow runs through nextIndex: adjustNextIndex sets it
 * for jumps and counts backward jumps against a limit, while an exception value either becomes the
 * return value or sends nextIndex to the matching catch handler. The catch handler taken is also
 * recorded on the shared TestCasePathContext. Collection getters hand out list copies, so callers
 * cannot change the internal sets and maps.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.FieldChanged;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.TargetObject;
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class MethodPathBuilderContext {

    /**
     * Cap on backward jumps per context: 100 when the test-case context reports no further if
     * paths, 5 (the next constant) when it does.
     */
    private static final int ATTEMPTS_LIMIT_FIXED_IF = 100;
    private static final int ATTEMPTS_LIMIT_NOT_FIXED_IF = 5;
    private final String pathName;
    private final String constructorSignature;
    private final MethodInformation methodCalled;
    private final TargetObject targetObject;
    private final TestCasePathContext testCasePathContext;
    private final Z3ContextManager z3ContextManager;
    private final boolean internalMethod;
    private final ClassInformation classInformation;
    /**
     * Index of the next instruction to process; null until a jump, a catch redirect or the setter
     * assigns it.
     */
    @Setter
    private Integer nextIndex;
    /**
     * Instruction index the latest backward jump left from, or null after a forward jump; the flag
     * below tells whether that jump came from a continue.
     */
    private Integer lastGotoIndexBackward;
    private boolean lastGotoIndexBackwardFromContinue;
    private final List<PathInstruction> pathInstructions = new ArrayList<>();
    /**
     * Insertion-ordered, but addBranch removes duplicates by line number and expression rather
     * than by equals.
     */
    @Getter(AccessLevel.NONE)
    private final Set<BranchExpression> branches = new LinkedHashSet<>();
    @Getter(AccessLevel.NONE)
    private final Set<MethodExpressionRange> internalMethodsCallsRelatedToBranches = new LinkedHashSet<>();
    /**
     * Keyed by reference, so a later write to the same reference replaces the earlier value and
     * only the last one is reported.
     */
    @Getter(AccessLevel.NONE)
    private final Map<String, Value> fieldsChanges = new HashMap<>();
    /**
     * A HashSet, so getLinesAsList has no defined order and each line appears once.
     */
    @Getter(AccessLevel.NONE)
    private final Set<Integer> lines = new HashSet<>();
    private int instructionsCount = 0;
    private int linesFromPrivateMethods = 0;
    @Setter
    private Value returnValue = null;
    @Setter
    private InvokeDynamicStackValue invokeDynamicStackValue;
    private final ValueCreator valueCreator;
    @Setter
    private String ifFixedInsideALoopToAdd;
    @Setter
    private boolean ifFixedInsideALoopToAddEvaluation;
    /**
     * Only incremented, in adjustNextIndex, so the limit counts every backward jump over the whole
     * life of this context.
     */
    @Getter(AccessLevel.NONE)
    private int attemptsDiscoverAnotherIfBranchInsideLoop = 0;
    @Setter
    private boolean unimportantPath = false;
    private final boolean insideConstructorContext;
    private final TestType testType;
    /**
     * UUIDs already recorded as not null; addUuidNotNull ignores null.
     */
    private final Set<String> setUuidNotNull = new HashSet<>();
    private final int idExternalInstruction;

    public MethodPathBuilderContext(ValueCreator valueCreator,
                                    ClassInformation classInformation,
                                    String pathName,
                                    MethodInformation methodCalled,
                                    TargetObject targetObject,
                                    String constructorSignature,
                                    TestCasePathContext testCasePathContext,
                                    Z3ContextManager z3ContextManager,
                                    boolean internalMethod,
                                    boolean insideConstructorContext,
                                    TestType testType,
                                    int idExternalInstruction) {
        this.classInformation = classInformation;
        this.pathName = pathName;
        this.methodCalled = methodCalled;
        this.targetObject = targetObject;
        this.constructorSignature = constructorSignature;
        this.testCasePathContext = testCasePathContext;
        this.z3ContextManager = z3ContextManager;
        this.internalMethod = internalMethod;
        this.idExternalInstruction = idExternalInstruction;
        this.valueCreator = valueCreator;
        this.insideConstructorContext = insideConstructorContext;
        this.testType = testType;
    }

    public String getClassName() {
        return classInformation.getCompleteName();
    }

    /**
     * Copy in insertion order; changing it does not affect this context.
     */
    public List<BranchExpression> getBranchesAsList() {
        return new ArrayList<>(branches);
    }

    public void addBranch(BranchExpression branchExpression) {
        boolean branchNotAlreadyAdded = branches.stream()
                .noneMatch(b -> b.getLineNumber() == branchExpression.getLineNumber()
                        && b.getExpression().equals(branchExpression.getExpression()));
        if (branchNotAlreadyAdded) {
            branches.add(branchExpression);
        }
    }

    public void setLastGotoIndexBackward(Integer lastGotoIndexBackward, boolean fromContinue) {
        this.lastGotoIndexBackward = lastGotoIndexBackward;
        this.lastGotoIndexBackwardFromContinue = fromContinue;
    }

    /**
     * Finds the surrounding try-catch block that handles the exception's type. With none, the
     * exception becomes the return value, so the path ends by throwing. Otherwise the walk
     * continues at the handler index, and the block id is marked as visited on the shared
     * test-case context.
     */
    public void adjustReturnValueOrNextIndex(Value exceptionValue, List<TryCatchBlockInformation> tryCatchBlocksSurrounding) {
        TryCatchBlockInformation tryCatchBlockSurrounding = InstructionHandlerUtil.getTryCatchSurrounding(tryCatchBlocksSurrounding, exceptionValue.getValueType());
        if (tryCatchBlockSurrounding == null) {
            returnValue = exceptionValue;
        } else {
            this.nextIndex = tryCatchBlockSurrounding.getHandlerIndex();
            this.testCasePathContext.addCatchBlockAlreadyVisited(tryCatchBlockSurrounding.getId());
        }
    }

    public void addInternalMethodsCallsRelatedToBranches(MethodExpressionRange methodExpressionRange) {
        internalMethodsCallsRelatedToBranches.add(methodExpressionRange);
    }
    public void addNewLine(Integer line) {
        this.lines.add(line);
    }

    public List<Integer> getLinesAsList() {
        return new ArrayList<>(this.lines);
    }

    public void includeInstructions(int instructionsCount) {
        this.instructionsCount += instructionsCount;
    }

    public void includeLinesFromPrivateMethods(int linesFromPrivateMethods) {
        this.linesFromPrivateMethods += linesFromPrivateMethods;
    }

    public List<MethodExpressionRange> getAllInternalMethodsCallsRelatedToBranches() {
        return new ArrayList<>(internalMethodsCallsRelatedToBranches);
    }

    public void addFieldChanged(String reference, Value value) {
        fieldsChanges.put(reference, value);
    }

    /**
     * Order follows the HashMap and is unspecified; the list returned by toList cannot be
     * modified.
     */
    public List<FieldChanged> getFieldsChangesAsList() {
        return this.fieldsChanges.entrySet().stream()
                .map(e -> new FieldChanged(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * Values whose type is not EXCEPTION leave the return value and nextIndex untouched.
     */
    public void adjustReturnValueOrNextIndexIfValueReturnedIsException(List<TryCatchBlockInformation> tryCatchBlocksSurrounding,
                                                                       Value valueExpectedToBeReturned) {
        if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.EXCEPTION) {
            adjustReturnValueOrNextIndex(valueExpectedToBeReturned, tryCatchBlocksSurrounding);
        }
    }

    /**
     * Example: instructionIndex 40, indexToGo 12, hasMoreIfPath true gives a limit of 5. Jumps one
     * to five set nextIndex to 12 and record 40 as the backward origin. On the sixth, the counter
     * reaches 6 > 5, only a log line is written, and nextIndex keeps its current value. A forward
     * jump always sets nextIndex and clears the backward origin.
     */
    public void adjustNextIndex(TestCasePathContext testCasePathContext,
                                int indexToGo,
                                int instructionIndex,
                                boolean fromContinue) {
        if (indexToGo < instructionIndex) {
            // Going backward (e.g. re-analyzing if conditions within a loop) is limited,
            // so the same method is not reprocessed over an overwhelming number of possible paths.
            // If hasMoreIfPath is true, a stricter limit is applied; otherwise a more lenient one.
            int attemptsLimit = testCasePathContext.isHasMoreIfPath() ? ATTEMPTS_LIMIT_NOT_FIXED_IF : ATTEMPTS_LIMIT_FIXED_IF;
            // Pre-increment: the attempt is counted before the comparison, so the limit-th jump is
            // still allowed and the next one is refused.
            boolean reachAttemptLimit = ++attemptsDiscoverAnotherIfBranchInsideLoop > attemptsLimit;
            if (reachAttemptLimit) {
                log.info("We reach the attempt limit in this case and won't go back. (" + getClassName() +
                        "::" + methodCalled.getName() + ")");
            } else {
                setLastGotoIndexBackward(instructionIndex, fromContinue);
                setNextIndex(indexToGo);
            }
        } else {
            setLastGotoIndexBackward(null, false);
            setNextIndex(indexToGo);
        }
    }

    /**
     * Matches the value's UUID against the UUID of each parameter's real stack value; a value
     * without a UUID is never treated as an input.
     */
    public boolean valueIsInput(Value value) {
        if (value.getUuid() == null) {
            return false;
        }
        return methodCalled.getParameters().stream()
                .anyMatch(p -> value.getUuid().equals(p.getParserStackValue().getRealValue().getUuid()));
    }

    public void addUuidNotNull(String uuid) {
        if (uuid != null) {
            setUuidNotNull.add(uuid);
        }
    }

    public boolean alreadyAddedUuidNotNull(String uuid) {
        return uuid != null && setUuidNotNull.contains(uuid);
    }

    /**
     * Null when there is no target object.
     */
    public Value getTargetObjectValue() {
        return targetObject == null ? null : targetObject.getValue();
    }
}
