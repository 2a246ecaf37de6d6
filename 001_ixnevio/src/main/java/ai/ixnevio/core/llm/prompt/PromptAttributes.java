/*
 * Carries the inputs of PromptGenerator.generatePrompt: the compilation unit text and the method
 * and constructor type-to-name pairs, set through the Lombok all-fields constructor.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.llm.DataTypeToVariableNamePair;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
@Getter
public class PromptAttributes {

	String compilationUnit;
	List<DataTypeToVariableNamePair> methodDataTypeToVariableNamePairList;
	List<DataTypeToVariableNamePair> constructorDataTypeToVariableNamePairList;
}
