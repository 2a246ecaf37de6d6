/*
 * Describes one prompt round: the compilation unit code, the method and constructor type-to-name
 * pairs with their map to UUID strings, a retry flag, and the previous model response. Only the
 * prompt type and retry flag have setters, so a retry can change those two while keeping every
 * other value as passed to the constructor.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.llm.DataTypeToVariableNamePair;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class PromptMetaData {
    private final String compilationUnitCode;
    private final List<DataTypeToVariableNamePair> methodDataTypeToVariableNamePairList;
    private final List<DataTypeToVariableNamePair> constructorDataTypeToVariableNamePairList;
    /**
     * Settable so a retry can switch the type, for example to WRONG_PATH_CORRECTION_RETRY_PROMPT,
     * which the factory serves with the same generator as INPUT_VALUES_PROMPT.
     */
    @Setter
    private PromptType promptType;
    private final Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap;
    @Setter
    private boolean isRetryAttempt;
    /**
     * Not final, yet it has no setter, so outside this class it keeps the value given to the
     * constructor.
     */
    private Map<String, Object> previousLLMResponse;

    public PromptMetaData(final String compilationUnitCode,
                          final List<DataTypeToVariableNamePair> methodDataTypeToVariableNamePairList,
                          final List<DataTypeToVariableNamePair> constructorDataTypeToVariableNamePairList,
                          final PromptType promptType,
                          final Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap,
                          final boolean isRetryAttempt,
                          final Map<String, Object> previousLLMResponse) {
        this.compilationUnitCode = compilationUnitCode;
        this.methodDataTypeToVariableNamePairList = methodDataTypeToVariableNamePairList;
        this.constructorDataTypeToVariableNamePairList = constructorDataTypeToVariableNamePairList;
        this.promptType = promptType;
        this.methodNamesToUUIDMap = methodNamesToUUIDMap;
        this.isRetryAttempt = isRetryAttempt;
        this.previousLLMResponse = previousLLMResponse;
    }

}
