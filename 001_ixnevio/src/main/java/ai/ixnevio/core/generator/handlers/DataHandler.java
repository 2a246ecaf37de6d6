/*
 * Contract for one generation stage: a stage reads the generation input and writes into the shared
 * output data.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;

public interface DataHandler {

    void process(TestGenerationData inputData, TestOutputData outputData);
}
