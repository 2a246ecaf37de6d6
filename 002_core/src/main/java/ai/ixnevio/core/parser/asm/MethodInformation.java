/*
 * Holds everything parsed for one method: name, signature, parameters, return types, thrown types,
 * try-catch blocks, annotations, instruction list, fingerprints, owning class name and a signature
 * key. Fields are final but lists are stored by reference, so callers that change a passed list
 * change this object and its hash. getAllInstructions returns a fresh copy, and
 * getInstructionsOutside filters that copy against one try-catch block's index range. equals and
 * hashCode cover every field in the same order, with canEqual keeping equality symmetric for
 * subclasses.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import java.util.ArrayList;
import java.util.List;

public class MethodInformation {

    private final String name;
    private final String signature;
    private final boolean constructor;
    private final int access;
    private final String returnType;
    private final String genericReturnType;
    private final List<TryCatchBlockInformation> tryCatchBlocks;
    private final List<Parameter2> parameters;
    private final List<String> throwsExceptions;
    private final List<AnnotationInformation> methodAnnotations;
    /**
     * The only list whose getter returns a copy rather than the stored list.
     */
    private final List<Instruction> allInstructions;
    private final String instructionFingerprint;
    private final String instructionFingerprintContent;
    private final String className;
    private final MethodSignatureKey methodIdentification;

    /**
     * Stores each argument as given, with no null checks or defensive copies; the argument order
     * differs from the field order, with parameters third and access and constructor near the end,
     * so check positions when adding a field.
     */
    public MethodInformation(String name,
                             String signature,
                             List<Parameter2> parameters,
                             String returnType,
                             String genericReturnType,
                             List<String> throwsExceptions,
                             List<TryCatchBlockInformation> tryCatchBlocks,
                             List<Instruction> allInstructions,
                             List<AnnotationInformation> methodAnnotations,
                             int access,
                             boolean constructor,
                             String instructionFingerprint,
                             String instructionFingerprintContent,
                             String className,
                             MethodSignatureKey methodIdentification) {
        this.name = name;
        this.signature = signature;
        this.parameters = parameters;
        this.allInstructions = allInstructions;
        this.returnType = returnType;
        this.genericReturnType = genericReturnType;
        this.tryCatchBlocks = tryCatchBlocks;
        this.throwsExceptions = throwsExceptions;
        this.methodAnnotations = methodAnnotations;
        this.access = access;
        this.constructor = constructor;
        this.instructionFingerprint = instructionFingerprint;
        this.instructionFingerprintContent = instructionFingerprintContent;
        this.className = className;
        this.methodIdentification = methodIdentification;
    }

    /**
     * Returned exactly as passed; no resolution happens here.
     */
    public String getGenericReturnType() {

        return genericReturnType;
    }

    /**
     * A new ArrayList per call, so callers may modify it freely; a null list stays null.
     */
    public List<Instruction> getAllInstructions() {
        return allInstructions == null ? null : new ArrayList<>(allInstructions);
    }

    /**
     * A null block gives the full modifiable copy; otherwise the kept instructions come back as an
     * unmodifiable Stream.toList result, and allInstructions must not be null or stream() throws.
     * Positions are instruction indexes, not list positions: with start 5 and handler 12, index 3
     * and index 13 are kept, while index 10 or 12 is kept only if covers reports true for it.
     */
    public List<Instruction> getInstructionsOutside(TryCatchBlockInformation tryCatchBlock) {
        if (tryCatchBlock == null) {
            return getAllInstructions();
        }
        return getAllInstructions().stream()
                .filter(instr -> {
                    int index = instr.getIndex();
                    // include if instruction is before the block's start index
                    if (index < tryCatchBlock.getStartIndex()) return true;
                    // include if the block reports a match for this index
                    if (tryCatchBlock.covers(index)) return true;
                    // include if instruction is after the block's handler index
                    return index > tryCatchBlock.getHandlerIndex();
                })
                .toList();
    }

    public String getName() {

        return name;
    }

    public String getSignature() {

        return signature;
    }

    /**
     * The stored list itself; changing it changes equals and hashCode results for this object.
     */
    public List<Parameter2> getParameters() {

        return parameters;
    }

    public String getReturnType() {

        return returnType;
    }

    /**
     * The stored list itself, not a copy.
     */
    public List<TryCatchBlockInformation> getTryCatchBlocks() {

        return this.tryCatchBlocks;
    }

    public List<String> getThrowsExceptions() {

        return this.throwsExceptions;
    }

    public List<AnnotationInformation> getMethodAnnotations() {

        return this.methodAnnotations;
    }

    /**
     * Access bits exactly as passed; equals compares them as a plain int.
     */
    public int getAccess() {
        return this.access;
    }

    /**
     * Supplied by the caller; nothing here derives it from the name.
     */
    public boolean isConstructor() {
        return this.constructor;
    }


    /**
     * Includes every field, and getAllInstructions copies the instruction list on each call, so
     * output can be long and each call allocates.
     */
    @Override
    public String toString() {
        return "MethodInformation(name=" + this.getName() + ", signature=" + this.getSignature() + ", isConstructor=" + this.isConstructor() + ", access=" + this.getAccess() + ", returnType=" + this.getReturnType() + ", genericReturnType=" + this.getGenericReturnType() + ", tryCatchBlockInformationList=" + this.getTryCatchBlocks() + ", parameters=" + this.getParameters() + ", throwsExceptions=" + this.getThrowsExceptions() + ", methodAnnotations=" + this.getMethodAnnotations() + ", allInstructions=" + this.getAllInstructions() + ", instructionFingerprint=" + this.getInstructionFingerprint() + ", instructionFingerprintContent=" + this.getInstructionFingerprintContent() + ", className=" + this.getClassName() + ", methodIdentification=" + this.getMethodIdentification() + ")";
    }

    /**
     * Cheap primitive fields are compared first, then each object field with null equal only to
     * null; the canEqual call lets a subclass refuse equality with a base instance so that
     * a.equals(b) and b.equals(a) agree.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MethodInformation)) return false;
        final MethodInformation other = (MethodInformation) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isConstructor() != other.isConstructor()) return false;
        if (this.getAccess() != other.getAccess()) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$signature = this.getSignature();
        final Object other$signature = other.getSignature();
        if (this$signature == null ? other$signature != null : !this$signature.equals(other$signature)) return false;
        final Object this$returnType = this.getReturnType();
        final Object other$returnType = other.getReturnType();
        if (this$returnType == null ? other$returnType != null : !this$returnType.equals(other$returnType))
            return false;
        final Object this$genericReturnType = this.getGenericReturnType();
        final Object other$genericReturnType = other.getGenericReturnType();
        if (this$genericReturnType == null ? other$genericReturnType != null : !this$genericReturnType.equals(other$genericReturnType))
            return false;
        final Object this$tryCatchBlocks = this.getTryCatchBlocks();
        final Object other$tryCatchBlocks = other.getTryCatchBlocks();
        if (this$tryCatchBlocks == null ? other$tryCatchBlocks != null : !this$tryCatchBlocks.equals(other$tryCatchBlocks))
            return false;
        final Object this$parameters = this.getParameters();
        final Object other$parameters = other.getParameters();
        if (this$parameters == null ? other$parameters != null : !this$parameters.equals(other$parameters))
            return false;
        final Object this$throwsExceptions = this.getThrowsExceptions();
        final Object other$throwsExceptions = other.getThrowsExceptions();
        if (this$throwsExceptions == null ? other$throwsExceptions != null : !this$throwsExceptions.equals(other$throwsExceptions))
            return false;
        final Object this$methodAnnotations = this.getMethodAnnotations();
        final Object other$methodAnnotations = other.getMethodAnnotations();
        if (this$methodAnnotations == null ? other$methodAnnotations != null : !this$methodAnnotations.equals(other$methodAnnotations))
            return false;
        // Compares copies, which gives the same element-wise result as the stored lists.
        final Object this$allInstructions = this.getAllInstructions();
        final Object other$allInstructions = other.getAllInstructions();
        if (this$allInstructions == null ? other$allInstructions != null : !this$allInstructions.equals(other$allInstructions))
            return false;
        final Object this$instructionFingerprint = this.getInstructionFingerprint();
        final Object other$instructionFingerprint = other.getInstructionFingerprint();
        if (this$instructionFingerprint == null ? other$instructionFingerprint != null : !this$instructionFingerprint.equals(other$instructionFingerprint))
            return false;
        final Object this$instructionFingerprintContent = this.getInstructionFingerprintContent();
        final Object other$instructionFingerprintContent = other.getInstructionFingerprintContent();
        if (this$instructionFingerprintContent == null ? other$instructionFingerprintContent != null : !this$instructionFingerprintContent.equals(other$instructionFingerprintContent))
            return false;
        final Object this$className = this.getClassName();
        final Object other$className = other.getClassName();
        if (this$className == null ? other$className != null : !this$className.equals(other$className))
            return false;
        final Object this$methodIdentification = this.getMethodIdentification();
        final Object other$methodIdentification = other.getMethodIdentification();
        if (this$methodIdentification == null ? other$methodIdentification != null : !this$methodIdentification.equals(other$methodIdentification))
            return false;
        return true;
    }

    /**
     * A subclass adding state overrides this to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MethodInformation;
    }

    /**
     * Folds the same fields as equals in the same order with multiplier 59, using 79 or 97 for the
     * boolean and 43 for null, so equal objects hash equal; for example, constructor true and
     * access 1 give 1*59+79=138, then 138*59+1=8143. Mutating a stored list changes the hash, so
     * avoid that while the object sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isConstructor() ? 79 : 97);
        result = result * PRIME + this.getAccess();
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $signature = this.getSignature();
        result = result * PRIME + ($signature == null ? 43 : $signature.hashCode());
        final Object $returnType = this.getReturnType();
        result = result * PRIME + ($returnType == null ? 43 : $returnType.hashCode());
        final Object $genericReturnType = this.getGenericReturnType();
        result = result * PRIME + ($genericReturnType == null ? 43 : $genericReturnType.hashCode());
        final Object $tryCatchBlocks = this.getTryCatchBlocks();
        result = result * PRIME + ($tryCatchBlocks == null ? 43 : $tryCatchBlocks.hashCode());
        final Object $parameters = this.getParameters();
        result = result * PRIME + ($parameters == null ? 43 : $parameters.hashCode());
        final Object $throwsExceptions = this.getThrowsExceptions();
        result = result * PRIME + ($throwsExceptions == null ? 43 : $throwsExceptions.hashCode());
        final Object $methodAnnotations = this.getMethodAnnotations();
        result = result * PRIME + ($methodAnnotations == null ? 43 : $methodAnnotations.hashCode());
        final Object $allInstructions = this.getAllInstructions();
        result = result * PRIME + ($allInstructions == null ? 43 : $allInstructions.hashCode());
        final Object $instructionFingerprint = this.getInstructionFingerprint();
        result = result * PRIME + ($instructionFingerprint == null ? 43 : $instructionFingerprint.hashCode());
        final Object $instructionFingerprintContent = this.getInstructionFingerprintContent();
        result = result * PRIME + ($instructionFingerprintContent == null ? 43 : $instructionFingerprintContent.hashCode());
        final Object $className = this.getClassName();
        result = result * PRIME + ($className == null ? 43 : $className.hashCode());
        final Object $methodIdentification = this.getMethodIdentification();
        result = result * PRIME + ($methodIdentification == null ? 43 : $methodIdentification.hashCode());
        return result;
    }

    /**
     * Stored and compared as given; this class never computes either fingerprint.
     */
    public String getInstructionFingerprint() {
        return this.instructionFingerprint;
    }

    public String getInstructionFingerprintContent() {
        return this.instructionFingerprintContent;
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Included in equals and hashCode like any other field.
     */
    public MethodSignatureKey getMethodIdentification() {
        return this.methodIdentification;
    }
}
