/*
 * Tracks which execution paths through a method and its nested calls have been tried, as a tree of
 * contexts keyed by call index and method name. Each context records path prefixes already seen,
 * try-catch handlers still to explore and handler ids already consumed. A run calls reset, then
 * appendPrefix and containsPrefix as it goes, then commitCurrentBranch; advanceToNextPath then
 * decides whether another run is needed. Prefix and pending checks walk the children recursively,
 * so the whole subtree affects the parent's answers.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.parser.asm.MethodSignatureKey;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PathContext {
    /**
     * While true, the next appendPrefix extends the current prefix; while false it replaces it,
     * and hasPending treats a true value as unfinished work.
     */
    private boolean appendMode = true;
    private boolean exercised = false;
    private final List<String> recordedPrefixes = new ArrayList<>();
    private String currentPrefix = null;
    private boolean completed = false;
    private final HashMap<String, PathContext> children = new HashMap<>();
    private final List<TryCatchBlockInformation> branchCandidates;
    private TryCatchBlockInformation nextBranch = null;
    private TryCatchBlock catchBlockExercised;
    /**
     * A list with duplicates blocked by addConsumedId, so its order is the order handlers were
     * consumed.
     */
    private final List<Integer> consumedIds = new ArrayList<>();
    /**
     * Starts empty in the constructor and is filled from initialInstructions only by reset, so
     * containsInstruction finds nothing before the first reset.
     */
    private final List<MethodSignatureKey> currentInstructions = new ArrayList<>();
    private final List<MethodSignatureKey> initialInstructions = new ArrayList<>();
    private boolean recorded = false;
    private final Set<Integer> instructionsConsidered = new HashSet<>();

    public PathContext(List<TryCatchBlockInformation> branchCandidates, List<MethodSignatureKey> initialInstructions) {
        this.branchCandidates = branchCandidates;
        this.initialInstructions.addAll(initialInstructions);
    }

    /**
     * The completed flag is kept, so a context that has advanced keeps choosing catch handlers
     * after each reset.
     */
    public void reset() {
        this.recorded = false;
        this.appendMode = false;
        this.exercised = false;
        this.currentPrefix = null;
        this.nextBranch = null;
        this.catchBlockExercised = null;
        this.currentInstructions.clear();
        this.currentInstructions.addAll(this.initialInstructions);
        this.instructionsConsidered.clear();

        if (this.completed) {
            // Picks the first candidate in list order whose id is not consumed, or null when all
            // are.
            this.nextBranch = findUnconsumedBranch();
        }
    }

    private TryCatchBlockInformation findUnconsumedBranch() {
        return branchCandidates.stream()
                .filter(candidate -> !consumedIds.contains(candidate.getId()))
                .findFirst()
                .orElse(null);
    }

    public void commitCurrentBranch() {
        // A prefix is recorded only once no child still has pending work.
        if (currentPrefix != null && !hasPendingChild()) {
            recordedPrefixes.add(currentPrefix);
        }
        // The chosen handler is consumed only when nothing here or below is pending.
        if (nextBranch != null && !hasPending()) {
            addConsumedId(nextBranch.getId());
        }
    }

    public void addConsumedId(int branchId) {
        if (!consumedIds.contains(branchId)) {
            consumedIds.add(branchId);
        }
    }

    public boolean hasRemainingPaths() {
        return hasPending() || hasAnyBranch();
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean advanceToNextPath() {
        clearPrefixes();
        // Returns false while any work is pending or when no unconsumed handler exists anywhere in
        // the subtree.
        if (hasPending() || !hasAnyBranch()) {
            return false;
        }
        boolean explored = hasUnconsumedBranch() ||
                children.values().stream().anyMatch(PathContext::advanceToNextPath);
        if (explored) {
            completed = true;
            recordedPrefixes.clear();
            // Clears recorded prefixes only in direct children, not deeper descendants.
            children.values().forEach(child -> child.recordedPrefixes.clear());
        }
        return explored;
    }

    private void clearPrefixes() {
        currentPrefix = null;
        children.values().forEach(PathContext::clearPrefixes);
    }

    public void appendPrefix(String suffix) {
        // Starting a new prefix here drops every descendant's current prefix from its recorded
        // list.
        children.values().forEach(PathContext::removePrefix);
        currentPrefix = appendMode ? currentPrefix + suffix : suffix;
        appendMode = true;
    }

    /**
     * Turning appendMode off makes this context's next prefix replace rather than extend.
     */
    private void removePrefix() {
        if (currentPrefix != null) {
            recordedPrefixes.remove(currentPrefix);
            appendMode = false;
            currentPrefix = null;
        }
        children.values().forEach(PathContext::removePrefix);
    }

    public String getCurrentPrefix() {
        return currentPrefix;
    }

    public void pruneSiblings(int index, String method) {
        // Uses the same key format as getOrCreateChild, so the selected child is exactly the one
        // created for that index and method.
        String selectedKey = index + "_" + method;
        children.forEach((key, child) -> {
            if (!key.equals(selectedKey)) {
                child.removePrefix();
            }
        });
        recorded = true;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public boolean containsPrefix(String suffix) {
        // Builds the same string appendPrefix would produce, so it answers whether appending this
        // suffix would repeat a recorded path.
        String fullPrefix = appendMode ? currentPrefix + suffix : suffix;
        return recordedPrefixes.contains(fullPrefix);
    }

    public PathContext getOrCreateChild(int index, String method, List<TryCatchBlockInformation> catchBlocks,
                                        MethodSignatureKey methodSignature) {
        String key = index + "_" + method;
        // The child's starting chain is this context's current chain plus the called method; an
        // existing child keeps the chain it was created with.
        List<MethodSignatureKey> methodSignatures = new ArrayList<>(this.currentInstructions);
        methodSignatures.add(methodSignature);
        children.computeIfAbsent(key, k -> new PathContext(catchBlocks, methodSignatures));
        return children.get(key);
    }

    private boolean hasUnconsumedBranch() {
        return findUnconsumedBranch() != null;
    }

    private boolean hasAnyBranch() {
        boolean hasAnyBranch = children.values().stream().anyMatch(PathContext::hasAnyBranch);
        return hasUnconsumedBranch() || hasAnyBranch;
    }

    private boolean hasPendingChild() {
        return children.values().stream().anyMatch(PathContext::hasPending);
    }

    private boolean hasPending() {
        return appendMode || hasPendingChild();
    }

    private boolean hasExercisedChild() {
        return children.values().stream().anyMatch(PathContext::isExercised);
    }

    public boolean isExercised() {
        return exercised || hasExercisedChild();
    }

    public void setExercised(boolean exercised) {
        this.exercised = exercised;
    }

    public TryCatchBlockInformation getNextBranch() {
        return nextBranch;
    }

    public TryCatchBlock getCatchBlockExercised() {
        return catchBlockExercised;
    }

    public void setCatchBlockExercised(TryCatchBlock catchBlockExercised) {
        this.catchBlockExercised = catchBlockExercised;
    }

    public PathContext copy() {
        // Children are copied deeply, while branchCandidates, nextBranch and catchBlockExercised
        // are shared references with the original.
        PathContext copy = new PathContext(branchCandidates, this.initialInstructions);
        copy.currentInstructions.addAll(this.currentInstructions);

        copy.appendMode = this.appendMode;
        copy.exercised = this.exercised;
        copy.recordedPrefixes.addAll(this.recordedPrefixes);
        copy.currentPrefix = this.currentPrefix;
        copy.completed = this.completed;

        Map<String, PathContext> copiedChildren = new HashMap<>();
        this.children.forEach((key, child) -> copiedChildren.put(key, child.copy()));
        copy.children.putAll(copiedChildren);

        copy.nextBranch = this.nextBranch;
        copy.catchBlockExercised = this.catchBlockExercised;
        copy.consumedIds.addAll(this.consumedIds);
        copy.recorded = this.recorded;
        copy.instructionsConsidered.addAll(this.instructionsConsidered);
        return copy;
    }

    public boolean containsInstruction(MethodSignatureKey instruction) {
        return currentInstructions.contains(instruction);
    }

    public void markInstructionConsidered(int methodNodeIndex) {
        instructionsConsidered.add(methodNodeIndex);
    }

    public boolean isInstructionConsidered(int methodNodeIndex) {
        return instructionsConsidered.contains(methodNodeIndex);
    }

    public Set<Integer> getInstructionsConsidered() {
        return new HashSet<>(instructionsConsidered);
    }


}
