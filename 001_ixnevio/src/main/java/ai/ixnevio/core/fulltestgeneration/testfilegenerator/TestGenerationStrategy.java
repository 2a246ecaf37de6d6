/*
 * Contract for turning one test file configuration into the list of generated test file details.
 */
package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import java.util.List;

public interface TestGenerationStrategy {
    List<TestFileDetails> generateTests(TestFileMetadata testConfiguration);
}
