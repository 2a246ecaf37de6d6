/*
 * Tracks, for one analysed method and recursively for each call site of an internal method, which
 * branch combinations and catch blocks earlier scenarios have already covered, so that each pass
 * can take a path not yet seen. A pass runs startNewScenario, then records branches during the
 * walk with addIfInstructionWithGoTo and checks them with isIfInstructionWithGoToAlreadyAdded,
 * then calls endNewScenario, and the caller uses isExistNewScenario to decide whether another pass
 * is needed. Once no branch path remains, checkNecessityOfAnalysingTryCatchBlocks switches the
 * tree into try/catch mode, where each later scenario targets the next unvisited catch block.
 * Nested contexts form a tree, and most queries combine their own flag with those of all their
 * descendants.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.parser.asm.MethodIdentification;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hash code cover every field, including the mutable lists and nested contexts, so
 * both change as a scenario progresses.
 */
@EqualsAndHashCode
public class TestCasePathContext {
    /**
     * Starts true so the first isExistNewScenario reports a scenario before any branch is seen;
     * startNewScenario clears it, and only addIfInstructionWithGoTo sets it again.
     */
    private boolean hasMoreIfPath = true;
    private boolean hasLoopNotFixed = false;
    /**
     * Each entry is the key of a finished scenario, built by concatenating the branch strings
     * taken during that scenario.
     */
    private final List<String> listIfInstructionWithGoToAllScenario = new ArrayList<>();
    /**
     * Key of the scenario in progress; it stays null until a branch is recorded.
     */
    private String ifInstructionWithGoToNewScenario = null;
    private boolean analysingTryCatchBlocks = false;
    /**
     * Nested contexts keyed by "callingInstructionIndex_signature", so the same method called from
     * two instructions gets two separate contexts.
     */
    private final HashMap<String, TestCasePathContext> testCasePathContextForInternalMethod = new HashMap<>();
    private final List<TryCatchBlockInformation> tryCatchBlockInformationList;
    private TryCatchBlockInformation tryCatchBlockInformationVisiting = null;
    @Getter
    @Setter
    private TryCatchBlock catchBlockExercised;
    /**
     * Ids of catch blocks already targeted; addCatchBlockAlreadyVisited keeps it free of
     * duplicates.
     */
    private final List<Integer> catchBlockAlreadyVisited = new ArrayList<>();
    private final List<MethodIdentification> currentVisitedMethods = new ArrayList<>();
    /**
     * Methods on the call chain, fixed at construction; currentVisitedMethods is reset to these at
     * the start of every scenario.
     */
    private final List<MethodIdentification> initialVisitedMethods = new ArrayList<>();
    private boolean needCleanOthersInternals = false;
    private final Set<Integer> instructionsConsidered = new HashSet<>();

    public TestCasePathContext(List<TryCatchBlockInformation> tryCatchBlockInformationList, List<MethodIdentification> methodsAlreadyVisited){
        this.tryCatchBlockInformationList = tryCatchBlockInformationList;
        initialVisitedMethods.addAll(methodsAlreadyVisited);
    }

    /**
     * Resets all per-scenario state but keeps the finished-scenario keys and the visited catch
     * ids. In try/catch mode it picks the next unvisited catch block as the target, or null when
     * none is left.
     */
    public void startNewScenario(){
        needCleanOthersInternals = false;
        hasMoreIfPath = false;
        hasLoopNotFixed = false;
        ifInstructionWithGoToNewScenario = null;
        tryCatchBlockInformationVisiting = null;
        catchBlockExercised = null;
        currentVisitedMethods.clear();
        currentVisitedMethods.addAll(initialVisitedMethods);
        instructionsConsidered.clear();

        if(analysingTryCatchBlocks){
            tryCatchBlockInformationVisiting = getTryCatchBlockToVisit();
        }
    }

    /**
     * Takes the first block in list order whose id is not yet visited; an empty list or a fully
     * visited one gives null.
     */
    private TryCatchBlockInformation getTryCatchBlockToVisit(){
        return tryCatchBlockInformationList
                .stream()
                .filter(Predicate.not(b -> catchBlockAlreadyVisited.contains(b.getId())))
                .findFirst().orElse(null);
    }

    /**
     * Records the key only when no nested context still has a branch pending, so a path is not
     * marked finished while an internal call can still diverge. A catch block is marked visited
     * only once no branch path remains here or below.
     */
    public void endNewScenario(){
        if(ifInstructionWithGoToNewScenario != null && !isHasMoreIfPathInInternalMethod()){
            listIfInstructionWithGoToAllScenario.add(ifInstructionWithGoToNewScenario);
        }

        if(tryCatchBlockInformationVisiting != null && !isHasMoreIfPath()){
            addCatchBlockAlreadyVisited(tryCatchBlockInformationVisiting.getId());
        }
    }

    public void addCatchBlockAlreadyVisited(int id){
        if(!catchBlockAlreadyVisited.contains(id)){
            catchBlockAlreadyVisited.add(id);
        }
    }


    /**
     * True while this context or any descendant has a pending branch or an unvisited catch block.
     */
    public boolean isExistNewScenario(){
        return isHasMoreIfPath() || isHasMoreTryCatchBlocks();
    }

    public boolean isAnalysingTryCatchBlocks() {
        return analysingTryCatchBlocks;
    }

    // Switches to try/catch analysis once every if-path is exhausted and a catch block (here or in an internal method) is still unvisited
    public boolean checkNecessityOfAnalysingTryCatchBlocks(){
        // Current keys are dropped throughout the tree first, so the mode switch starts every
        // context without a half-built path.
        cleanIfInstructionWithGoToNewScenario();
        if(!isHasMoreIfPath() && isHasMoreTryCatchBlocks()){
            // This method's own blocks are checked first; nested contexts are asked only when it
            // has none, and the search stops at the first one that switches mode.
            var hasMoreTryCatchBlocksOnThisMethodOrInInternalMethod = isHasMoreTryCatchBlocksOnThisMethod();

            if(!hasMoreTryCatchBlocksOnThisMethodOrInInternalMethod){
                for(var testCaseInternal: testCasePathContextForInternalMethod.values()){
                    if(testCaseInternal.checkNecessityOfAnalysingTryCatchBlocks()){
                        hasMoreTryCatchBlocksOnThisMethodOrInInternalMethod = true;
                        break;
                    }
                }
            }

            if(hasMoreTryCatchBlocksOnThisMethodOrInInternalMethod){
                analysingTryCatchBlocks = true;
                // Clearing the finished keys lets the if-paths be walked again while targeting
                // catch blocks; only this context and its direct children are cleared here.
                listIfInstructionWithGoToAllScenario.clear();
                testCasePathContextForInternalMethod.values().forEach(
                        testCaseInternal -> testCaseInternal.listIfInstructionWithGoToAllScenario.clear()
                );
            }

            return hasMoreTryCatchBlocksOnThisMethodOrInInternalMethod;
        }

        return false;
    }

    private void cleanIfInstructionWithGoToNewScenario(){
        ifInstructionWithGoToNewScenario = null;
        testCasePathContextForInternalMethod.values().forEach(TestCasePathContext::cleanIfInstructionWithGoToNewScenario);
    }

    // Appends the branch to the current scenario's path key, or starts a new key
    public void addIfInstructionWithGoTo(String instructionWithTwoPaths){
        // A new branch at this level cancels any path the nested contexts were building, including
        // their most recently recorded key.
        testCasePathContextForInternalMethod.values().forEach(TestCasePathContext::removeLastAddedInstructionWithTwoPaths);

        // Example: with key "A" pending and branch "B", the key becomes "AB"; if no path is
        // pending, it restarts as "B".
        ifInstructionWithGoToNewScenario = hasMoreIfPath ? ifInstructionWithGoToNewScenario + instructionWithTwoPaths : instructionWithTwoPaths;
        hasMoreIfPath = true;
    }

    /**
     * Undoes the current key in this context and in every descendant: it removes the key from the
     * finished list and clears the pending flag.
     */
    private void removeLastAddedInstructionWithTwoPaths(){
        if(ifInstructionWithGoToNewScenario != null){
            listIfInstructionWithGoToAllScenario.remove(ifInstructionWithGoToNewScenario);
            hasMoreIfPath = false;
            ifInstructionWithGoToNewScenario = null;
        }

        testCasePathContextForInternalMethod.values().forEach(TestCasePathContext::removeLastAddedInstructionWithTwoPaths);
    }

    public String getIfInstructionWithGoToNewScenario(){
        return ifInstructionWithGoToNewScenario;
    }

    public void cleanOthersInternals(int instructionIndexThatCalled, String internalMethodNotClean) {
        // Built the same way as in getTestCasePathContextForInternalMethod, e.g. index 12 and
        // "foo()V" give "12_foo()V", which is the only child left untouched.
        String keyNotClean = instructionIndexThatCalled + "_" + internalMethodNotClean;
        testCasePathContextForInternalMethod.forEach((key, testCaseInternal) -> {
            if(!key.equals(keyNotClean)){
                testCaseInternal.removeLastAddedInstructionWithTwoPaths();
            }
        });
        // The flag stays set until the next startNewScenario.
        needCleanOthersInternals = true;
    }

    public boolean isNeedCleanOthersInternals() { return needCleanOthersInternals; }

    public boolean isIfInstructionWithGoToAlreadyAdded(String ifInstructionWithGoTo){
        // Builds the candidate key exactly as addIfInstructionWithGoTo would, so it reports
        // whether taking this branch would repeat a finished scenario.
        var ifInstructionToSearch = hasMoreIfPath ? ifInstructionWithGoToNewScenario + ifInstructionWithGoTo : ifInstructionWithGoTo;
        return listIfInstructionWithGoToAllScenario.contains(ifInstructionToSearch);
    }

    public TestCasePathContext getTestCasePathContextForInternalMethod(int instructionIndexThatCalled, String internalMethodCallSignature,
                                                                       List<TryCatchBlockInformation> tryCatchBlockInformationListForInternalMethod,
                                                                       MethodIdentification methodMetaData){
        String key = instructionIndexThatCalled + "_" + internalMethodCallSignature;

        // The child's call chain is this scenario's chain plus the called method, which lets
        // isMethodAlreadyVisited inside the child detect recursion.
        List<MethodIdentification> methodsVisitedForInternalMethod = new ArrayList<>(currentVisitedMethods);
        methodsVisitedForInternalMethod.add(methodMetaData);

        // Only the first call for a key creates the child; later calls return the existing context
        // and ignore the new list arguments and the new visited chain.
        testCasePathContextForInternalMethod.computeIfAbsent(key, newInternalMethodCallSignature ->
                new TestCasePathContext(tryCatchBlockInformationListForInternalMethod, methodsVisitedForInternalMethod));
        return testCasePathContextForInternalMethod.get(key);
    }

    private boolean isHasMoreTryCatchBlocksOnThisMethod(){
        return getTryCatchBlockToVisit() != null;
    }

    /**
     * Recurses through the whole subtree, so an unvisited catch block at any depth keeps scenarios
     * going.
     */
    private boolean isHasMoreTryCatchBlocks(){
        var hasMoreTryCatchBlocksInInternalMethod = testCasePathContextForInternalMethod.values()
                .stream()
                .anyMatch(TestCasePathContext::isHasMoreTryCatchBlocks);

        return isHasMoreTryCatchBlocksOnThisMethod() || hasMoreTryCatchBlocksInInternalMethod;
    }

    private boolean isHasMoreIfPathInInternalMethod() {
        return testCasePathContextForInternalMethod.values().stream().anyMatch(TestCasePathContext::isHasMoreIfPath);
    }

    public boolean isHasMoreIfPath() {
        return hasMoreIfPath || isHasMoreIfPathInInternalMethod();
    }

    private boolean isHasLoopNotFixedInInternalMethod(){
        return testCasePathContextForInternalMethod.values().stream()
                .anyMatch(TestCasePathContext::isHasLoopNotFixed);
    }

    public boolean isHasLoopNotFixed(){
        return hasLoopNotFixed || isHasLoopNotFixedInInternalMethod();
    }

    public void setHasLoopNotFixed(boolean hasLoopNotFixed) {
        this.hasLoopNotFixed = hasLoopNotFixed;
    }

    public TryCatchBlockInformation getTryCatchBlockVisiting() {
        return tryCatchBlockInformationVisiting;
    }

    /**
     * Nested contexts are copied recursively and every list is copied. The try/catch information
     * list and the TryCatchBlockInformation and TryCatchBlock objects are shared by reference.
     */
    public TestCasePathContext copy(){
        TestCasePathContext testCasePathContextCopy = new TestCasePathContext(tryCatchBlockInformationList, initialVisitedMethods);
        testCasePathContextCopy.hasMoreIfPath = hasMoreIfPath;
        testCasePathContextCopy.hasLoopNotFixed = hasLoopNotFixed;
        testCasePathContextCopy.listIfInstructionWithGoToAllScenario.addAll(listIfInstructionWithGoToAllScenario);
        testCasePathContextCopy.ifInstructionWithGoToNewScenario = ifInstructionWithGoToNewScenario;
        testCasePathContextCopy.analysingTryCatchBlocks = analysingTryCatchBlocks;

        Map<String, TestCasePathContext> testCasePathContextForInternalMethodCopy = new HashMap<>();
        testCasePathContextForInternalMethod.forEach((key, value) -> testCasePathContextForInternalMethodCopy.put(key, value.copy()));
        testCasePathContextCopy.testCasePathContextForInternalMethod.putAll(testCasePathContextForInternalMethodCopy);

        testCasePathContextCopy.tryCatchBlockInformationVisiting = tryCatchBlockInformationVisiting;
        testCasePathContextCopy.catchBlockExercised = catchBlockExercised;
        testCasePathContextCopy.catchBlockAlreadyVisited.addAll(catchBlockAlreadyVisited);
        testCasePathContextCopy.needCleanOthersInternals = needCleanOthersInternals;
        testCasePathContextCopy.instructionsConsidered.addAll(instructionsConsidered);
        testCasePathContextCopy.currentVisitedMethods.addAll(currentVisitedMethods);
        return testCasePathContextCopy;
    }

    public boolean isMethodAlreadyVisited(MethodIdentification methodIdentification) {
        return currentVisitedMethods.contains(methodIdentification);
    }

    public void includeNewInstructionProcessed(int index){
        instructionsConsidered.add(index);
    }

    public boolean isInstructionAlreadyConsidered(int index){
        return instructionsConsidered.contains(index);
    }

    /**
     * Returns a copy, so callers cannot change this context's set through the result.
     */
    public Set<Integer> getInstructionsConsidered() {
        return new HashSet<>(instructionsConsidered);
    }
}
