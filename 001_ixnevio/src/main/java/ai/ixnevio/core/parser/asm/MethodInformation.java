package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;

/**
 * Represents metadata and the instruction stream for a single method discovered during parsing.
 * <p>
 * This model captures both high-level signature details and the instructions of the method.
 * </p>
 */
@Data
@Getter
public class MethodInformation {
    private final String name;
    private final String signature;
    private final String sourceCodeSignature;
    private final boolean constructor;
    private final int access;
    private final String returnType;
    private final String genericReturnType;
    private final List<TryCatchBlockInformation> tryCatchBlockInformationList;
    private final List<MethodParameter> parameters;
    private final List<String> throwsExceptions;
    private final List<Instruction> allInstructions;
    private final String instructionFingerprint;
    private final String instructionFingerprintContent;
    private final String className;
    private final MethodIdentification methodIdentification;

    public MethodInformation(
            String name,
            String signature,
            String sourceCodeSignature,
            List<MethodParameter> parameters,
            String returnType,
            String genericReturnType,
            List<String> throwsExceptions,
            List<TryCatchBlockInformation> tryCatchBlockInformationList,
            List<Instruction> allInstructions,
            int access,
            boolean constructor,
            String instructionFingerprint,
            String instructionFingerprintContent,
            String className,
            MethodIdentification methodIdentification) {
        // Lists are stored as passed in, without copying. Only the instruction list is copied on
        // read, so the other list getters hand back the caller's own lists.
        this.name = name;
        this.signature = signature;
        this.sourceCodeSignature = sourceCodeSignature;
        this.parameters = parameters;
        this.allInstructions = allInstructions;
        this.returnType = returnType;
        this.genericReturnType = genericReturnType;
        this.tryCatchBlockInformationList = tryCatchBlockInformationList;
        this.throwsExceptions = throwsExceptions;
        this.access = access;
        this.constructor = constructor;
        this.instructionFingerprint = instructionFingerprint;
        this.instructionFingerprintContent = instructionFingerprintContent;
        this.className = className;
        this.methodIdentification = methodIdentification;
    }

    /**
     * Returns a defensive copy of all instructions found in this method.
     *
     * @return ordered instruction list, or {@code null} when instruction data is unavailable
     */
    public List<Instruction> getAllInstructions() {
        // Missing instruction data stays null rather than becoming an empty list, so callers can
        // tell the two cases apart.
        if (allInstructions == null) return null;
        return new ArrayList<>(allInstructions);
    }

    /**
     * Returns instructions that are relevant for a specific exception-handler context.
     * <p>
     * When {@code tryCatchBlockInformation} is null, all instructions are returned. Otherwise, the result
     * keeps instructions before the try block, inside the try block, and after the handler index.
     * </p>
     *
     * @param tryCatchBlockInformation exception-handler region metadata
     * @return instruction subset for the given exception-handler context
     */
    public List<Instruction> getAllInstructionsInvolved(TryCatchBlockInformation tryCatchBlockInformation) {
        // This null path returns a mutable copy, while the filtered path below returns an
        // unmodifiable list from toList().
        if (tryCatchBlockInformation == null) return getAllInstructions();
        // A non-null context needs instruction data, or stream() on null throws. With start 3 and
        // handler 10, indices 2 and 11 are kept and index 10 is always dropped. Indices 3 to 9
        // survive only if indexInTryBlock accepts them.
        return getAllInstructions().stream()
                .filter(i -> i.getIndex() < tryCatchBlockInformation.getStartIndex() || tryCatchBlockInformation.indexInTryBlock(i.getIndex()) || i.getIndex() > tryCatchBlockInformation.getHandlerIndex())
                .toList();
    }
}
