/*
 * Defines one step of test generation: it reads the generation data and writes its results into
 * the given test output.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;

public interface DataHandler {
    void process(TestGenerationData testGenerationData, TestOutputData testOutputData);
}
