/*
 * Carries, through one all-argument constructor and getters only, the model version, source and
 * test file details, earlier test code and prompt type.
 */
package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.llm.prompt.LLMModelVersion;
import ai.ixnevio.core.llm.prompt.PromptType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SonetFTCGClientRequest {


    private LLMModelVersion llmType;
    private String sourceFileName;
    private String sourceCode;
    private String testFileName;
    // test code written by ixnevio earlier
    private String ixnevioTestCode;
    private PromptType promptType;
}
