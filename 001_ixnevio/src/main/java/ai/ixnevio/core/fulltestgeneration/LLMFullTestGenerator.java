package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Entry point that hands all work to a TestGenerationTaskManager, built once per instance from the
 * given metadata.
 */
@Slf4j
public class LLMFullTestGenerator {

    private final TestGenerationTaskManager taskManager;

    /**
     * Constructor for LLMFullTestGenerator.
     * @param testConfiguration the TestConfiguration
     */
    public LLMFullTestGenerator(TestFileMetadata testConfiguration) {
        this.taskManager = new TestGenerationTaskManager(testConfiguration);
    }

    /**
     * This method is used to start the test generation process.
     * @return the List<TestFileDetails>
     */
    public List<TestFileDetails> generateUnitTestForClass() {
        return this.taskManager.generateUnitTestForClass();
    }


}
