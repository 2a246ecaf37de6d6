/*
 * Holds the state of one method's symbolic or concrete walk: the method and class being run, the
 * solver and path context shared with the caller, and the results gathered along the way.
 * Instruction handlers feed it branch expressions, instruction indexes, field writes, system calls
 * and counters, and callers read copies of those collections back. Branch control happens through
 * branchStart and branchEnd, which recordBranch and handleExceptionValue set and the executor
 * reads through the getters. The PathContext passed in is shared, so marking a catch handler
 * consumed here also changes what that context will explore later.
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
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.smt.z3.Z3Solver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodExecutionState {

    private static final Logger logger = LoggerFactory.getLogger(MethodExecutionState.class);
    /**
     * Cap on forward branch jumps taken through recordBranch; the count is never reset, so it
     * applies to the whole lifetime of this state object.
     */
    private static final int ATTEMPT_LIMIT = 100;

    // Basic method information
    private final String methodName;
    private final String constructorSignature;
    private final MethodInformation methodInformation;
    private final Value thisValue;
    /**
     * Shared with the caller and not copied, so consumed handler ids recorded here are visible to
     * whoever owns the context.
     */
    private final PathContext testCasePathContext;
    private final Z3Solver smtSolver;
    private final boolean symbolicExecution;
    private final ClassInformation classInformation;

    // Branch and execution tracking
    private Integer branchStart;
    /**
     * Null means the branch has no end marker; recordBranch sets it to null when the target line
     * is not after the start line.
     */
    private Integer branchEnd;
    private final List<PathInstruction> pathInstructions = new ArrayList<>();
    /**
     * Insertion-ordered, so getBranchExpressions returns expressions in the order they were first
     * seen.
     */
    private final Set<BranchExpression> branchExpressions = new LinkedHashSet<>();
    private final Set<MethodExpressionRange> methodExpressionRanges  = new LinkedHashSet<>();
    private final Map<String, Value> fieldValues = new HashMap<>();
    /**
     * A set, so an index reported several times is stored once and the returned list has no
     * defined order.
     */
    private final Set<Integer> instructionIndexes = new HashSet<>();

    // Execution metrics
    private int nodeCount = 0;
    private int depthCount = 0;
    private Value returnValue = null;
    private InvokeDynamicStackValue frameValue;
    private final ValueCreator valueCreator;
    private String outputName;
    private boolean finished;
    private int attemptCount = 0;
    /**
     * Only stored here; setExhausted is its only writer in this class.
     */
    private boolean exhausted = false;
    private final Set<String> undesiredSystemCalls = new HashSet<>();
    private final boolean testMode;
    private final TestType testType;
    private final Set<String> variablesCouldNotBeIsolated = new HashSet<>();
    private final Set<String> processedMethods = new HashSet<>();

    private final int idExternalInstruction;

    public MethodExecutionState(ValueCreator valueCreator,
                                ClassInformation classInformation,
                                String methodName,
                                MethodInformation methodInformation,
                                Value thisValue,
                                String constructorSignature,
                                PathContext testCasePathContext,
                                Z3Solver smtSolver,
                                boolean symbolicExecution,
                                boolean testMode,
                                TestType testType,
                                int externalInstructionId) {
        this.classInformation = classInformation;
        this.methodName = methodName;
        this.methodInformation = methodInformation;
        this.thisValue = thisValue;
        this.constructorSignature = constructorSignature;
        this.testCasePathContext = testCasePathContext;
        this.smtSolver = smtSolver;
        this.symbolicExecution = symbolicExecution;
        this.idExternalInstruction = externalInstructionId;
        this.valueCreator = valueCreator;
        this.testMode = testMode;
        this.testType = testType;
    }

    public String getCompleteClassName() {
        return classInformation.getCompleteName();
    }

    public void setBranchStart(Integer branchStart) {
        this.branchStart = branchStart;
    }

    /**
     * Returns a copy, so callers cannot change the recorded expressions by editing the list.
     */
    public List<BranchExpression> getBranchExpressions() {
        return new ArrayList<>(branchExpressions);
    }

    public void addBranchExpression(BranchExpression branchExpression) {
        // Duplicates are judged by line number plus expression equality, not by BranchExpression
        // equality, so two objects with the same line and expression count as one.
        boolean contains = branchExpressions.stream().anyMatch(
                e -> e.getLineNumber() == branchExpression.getLineNumber() &&
                        e.getExpression().equals(branchExpression.getExpression()));
        if (!contains) {
            branchExpressions.add(branchExpression);
        }
    }

    public void setReturnValue(Value returnValue) {
        this.returnValue = returnValue;
    }

    public void setBranchEnd(Integer branchEnd) {
        this.branchEnd = branchEnd;
    }

    public void handleExceptionValue(ClassLoader classLoader, Value value,
                                     List<TryCatchBlockInformation> tryCatchBlocksInformation) {
        InstructionHandlerUtil instructionHandlerUtil = new InstructionHandlerUtil(classLoader);
        // Finds the try-catch block that would catch an exception of this value's type among the
        // given blocks.
        TryCatchBlockInformation tryCatchSurrounding = instructionHandlerUtil
                .getTryCatchSurrounding(tryCatchBlocksInformation, value.getValueType());

        // With no enclosing handler the exception leaves the method, so it becomes the method's
        // result.
        if (tryCatchSurrounding == null) {
            returnValue = value;
        } else {
            // With a handler, execution resumes at the handler index, and its id is marked
            // consumed so the path context does not schedule that handler again.
            branchStart = tryCatchSurrounding.getHandlerIndex();
            testCasePathContext.addConsumedId(tryCatchSurrounding.getId());
        }
    }

    public void addMethodExpressionRange(MethodExpressionRange methodExpressionRange) {
        this.methodExpressionRanges.add(methodExpressionRange);
    }

    public void addInstructionIndex(Integer instructionIndex) {
        this.instructionIndexes.add(instructionIndex);
    }

    public List<Integer> getInstructionIndexes() {
        return new ArrayList<>(instructionIndexes);
    }

    public void addNodeCount(int nodeCount) {
        this.nodeCount += nodeCount;
    }

    public void addDepthCount(int depthCount) {
        this.depthCount += depthCount;
    }

    public List<MethodExpressionRange> getMethodExpressionRanges() {
        return new ArrayList<>(this.methodExpressionRanges);
    }

    public void setExhausted(boolean exhausted) {
        this.exhausted = exhausted;
    }

    public List<String> getUndesiredSystemCallList() {
        return new ArrayList<>(undesiredSystemCalls);
    }

    public void addUndesiredSystemCall(String undesiredSystemCall) {
        this.undesiredSystemCalls.add(undesiredSystemCall);
    }

    public void addUndesiredSystemCalls(List<String> undesiredSystemCalls) {
        this.undesiredSystemCalls.addAll(undesiredSystemCalls);
    }

    public void setOutputName(String outputName){
        this.outputName = outputName;
    }

    public void setFinished(boolean finished){
        this.finished = finished;
    }

    public void putFieldValue(String fieldName, Value value) {
        fieldValues.put(fieldName, value);
    }

    /**
     * Each field keeps only its last written value, since putFieldValue overwrites the map entry;
     * the result order follows HashMap iteration and is not stable.
     */
    public List<FieldChanged> getFieldChanges() {
        return this.fieldValues.entrySet().stream()
                .map(fieldValue -> new FieldChanged(
                        fieldValue.getKey(), fieldValue.getValue(), null, false))
                .toList();
    }

    /**
     * Values of any other type are ignored, so this can be called on every produced value without
     * checking first.
     */
    public void handleIfExceptionValue(ClassLoader classLoader, List<TryCatchBlockInformation> tryCatchBlockInformationList, Value value) {
        if (value.getIxnevioType() == IxnevioType.EXCEPTION) {
            handleExceptionValue(classLoader, value, tryCatchBlockInformationList);
        }
    }

    public void addVariableCouldNotBeIsolated(String variable) {
        this.variablesCouldNotBeIsolated.add(variable);
    }

    public List<String> getVariablesCouldNotBeIsolatedList() {
        return new ArrayList<>(this.variablesCouldNotBeIsolated);
    }

    /**
     * A first line below the second counts as an attempt; e.g. recordBranch(10, 25) sets start 10
     * and end 25, while recordBranch(25, 10) sets start 25 and clears the end.
     */
    public void recordBranch(int firstLineNumber, int secondLineNumber) {
        if (firstLineNumber < secondLineNumber) {
            attemptCount++;
            // On the 101st such call the branch fields keep their previous values, and every later
            // forward call is skipped too because the counter only grows.
            if (attemptCount > ATTEMPT_LIMIT) {
                logger.info("We reach the attempt limit in this case and won't go back." +
                        " (" + getCompleteClassName() + "::" + getMethodInformation().getName() + ")");
                return;
            }

            setBranchEnd(secondLineNumber);
            setBranchStart(firstLineNumber);
        } else {
            setBranchEnd(null);
            setBranchStart(firstLineNumber);
        }
    }

    /**
     * Matches by UUID against each declared parameter's variable value; a value without a UUID is
     * never treated as a parameter.
     */
    public boolean isParameter(Value value){
        if(value.getUuid() == null) return false;

        return this.methodInformation.getParameters().stream().anyMatch(
                it -> value.getUuid().equals(it.getVariable().getValue().getUuid())
        );

    }

    /**
     * Null keys are dropped, and isProcessedMethod answers false for null, so the two stay
     * consistent.
     */
    public void addProcessedMethod(String methodKey) {
        if (methodKey != null) {
            processedMethods.add(methodKey);
        }
    }

    public boolean isProcessedMethod(String methodKey) {
        return methodKey != null && processedMethods.contains(methodKey);
    }

    // Getters
    public String getMethodName() {
        return methodName;
    }

    public String getConstructorSignature() {
        return constructorSignature;
    }

    public MethodInformation getMethodInformation() {
        return methodInformation;
    }

    public Value getThisValue() {
        return thisValue;
    }

    public PathContext getTestCasePathContext() {
        return testCasePathContext;
    }

    public Z3Solver getSmtSolver() {
        return smtSolver;
    }

    public boolean isSymbolicExecution() {
        return symbolicExecution;
    }

    public ClassInformation getClassInformation() {
        return this.classInformation;
    }

    public Integer getBranchStart() {
        return branchStart;
    }

    public Integer getBranchEnd() {
        return branchEnd;
    }

    /**
     * Returns the live list, so callers append path instructions directly to this state.
     */
    public List<PathInstruction> getPathInstructions() {
        return pathInstructions;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getDepthCount() {
        return depthCount;
    }

    public Value getReturnValue() {
        return returnValue;
    }

    public InvokeDynamicStackValue getFrameValue() {
        return frameValue;
    }

    public void setFrameValue(InvokeDynamicStackValue frameValue) {
        this.frameValue = frameValue;
    }

    public ValueCreator getValueCreator() {
        return valueCreator;
    }

    public String getOutputName() {
        return outputName;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public TestType getTestType() {
        return testType;
    }

    /**
     * Returns the live set, unlike the list getters above, so changes by the caller affect
     * isProcessedMethod.
     */
    public Set<String> getProcessedMethods() {
        return this.processedMethods;
    }

    public int getIdExternalInstruction() {
        return idExternalInstruction;
    }
}
