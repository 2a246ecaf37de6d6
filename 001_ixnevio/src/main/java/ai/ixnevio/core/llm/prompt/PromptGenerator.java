/*
 * Contract for building prompt text: generatePrompt turns a PromptAttributes bundle into a string,
 * and generatePromptOutputFormat builds another from the method and constructor pairs plus a
 * pair-to-string map.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.llm.DataTypeToVariableNamePair;

import java.util.List;
import java.util.Map;

public interface PromptGenerator {

    String generatePrompt(PromptAttributes promptAttributes);

    String generatePromptOutputFormat(final List<DataTypeToVariableNamePair> methodDataTypeToVariableNamePairList,
                                      final List<DataTypeToVariableNamePair> constructorDataTypeToVariableNamePairList,
                                      final Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap);
}
