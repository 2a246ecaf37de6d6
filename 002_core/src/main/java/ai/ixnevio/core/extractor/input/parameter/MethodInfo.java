/*
 * Immutable description of a method's shape, read from JSON: its name, parameter types, return
 * type, signature, declared exceptions, and its try/catch blocks, which can be looked up by id.
 * Lombok @Data supplies the remaining getters plus equals, hashCode and toString. The try/catch
 * blocks and the instruction fingerprint are excluded from all three.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public class MethodInfo {

    private final String name;
    private final List<String> parametersTypes;
    private final String returnType;
    private final String signature;
    private final List<String> throwsExceptions;
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private final List<TryCatchBlock> tryCatchBlocks;
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private final String instructionFingerprint;

    /**
     * The JSON key parameters fills parametersTypes. Null exception and try/catch lists become
     * empty, while parametersTypes is kept as given, even when null.
     */
    @JsonCreator
    public MethodInfo(
            @JsonProperty("name") final String name,
            @JsonProperty("parameters") final List<String> parametersTypes,
            @JsonProperty("returnType") final String returnType,
            @JsonProperty("signature") final String signature,
            @JsonProperty("throwsExceptions") final List<String> throwsExceptions,
            @JsonProperty("tryCatchBlocks") final List<TryCatchBlock> tryCatchBlocks,
            @JsonProperty("instructionFingerprint") final String instructionFingerprint) {
        this.name = name;
        this.parametersTypes = parametersTypes;
        this.returnType = returnType;
        this.throwsExceptions = throwsExceptions == null ? new ArrayList<>() : throwsExceptions;
        this.tryCatchBlocks = tryCatchBlocks == null ? new ArrayList<>() : tryCatchBlocks;
        this.signature = signature;
        this.instructionFingerprint = instructionFingerprint;
    }

    /**
     * These explicit getters take the place of Lombok's, so empty lists can be dropped from JSON
     * output.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<TryCatchBlock> getTryCatchBlocks() {
        return tryCatchBlocks;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getThrowsExceptions() {
        return throwsExceptions;
    }

    /**
     * Linear search that returns the first block with the given id, or null when none matches.
     */
    public TryCatchBlock getTryCatchBlockById(final int id) {
        return tryCatchBlocks.stream()
                .filter(tryCatchBlock -> tryCatchBlock.getId() == id)
                .findFirst()
                .orElse(null);
    }}
