/*
 * Builds the prompt text and the expected JSON output instruction that are sent together to the
 * LLM client.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface PromptGenerator {

  String generatePrompt(PromptAttributes promptAttributes);

  String generatePromptOutputFormat(List<Pair<Pair<String, String>, String>> inputParameters);
}
