/*
 * Builds the file section of a prompt that contains both the source under test and the existing
 * test file. TestFileProcessor loads the test file and trims it to the selected test names. Both
 * texts are wrapped in fenced blocks, and the whole section is JSON-escaped through
 * PromptGenerator.getString.
 */
package ai.ixnevio.core.fulltestgeneration.request.outputformat;

import ai.ixnevio.core.fulltestgeneration.TestFileProcessor;
import ai.ixnevio.core.fulltestgeneration.request.TestFileData;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGenerator;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;

import java.util.Optional;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor
@Slf4j
public class IxnevioTestOutputFormatStrategy implements OutputFormatStrategy {
    @Override
    public String generatedOutputFormat(PromptGeneratorContext promptGeneratorContext) {
        StringBuilder outPutBuilder = new StringBuilder();
        Optional<TestFileData> testFileData = processTestFileData(promptGeneratorContext);
        // When the test file cannot be loaded, or filtering leaves no methods, both name and
        // content become "". The "Existing Test file:" label and an empty fence are still emitted.
        String ixnevioGeneratedTestFileName = testFileData.map(TestFileData::fileName).orElse("");
        String ixnevioGeneratedFileContent = testFileData.map(TestFileData::fileContent).orElse("");

        // For class Foo the result reads " Source Code file: Foo", then the source in a fence,
        // then " Existing Test file: FooTest.java" and the test code in a second fence.
        outPutBuilder.append(" Source Code file: ")
                .append(promptGeneratorContext.className())
                .append(" \n``` ")
                .append(promptGeneratorContext.sourceFileCode())
                .append(" ```\n")
                .append(" Existing Test file: ")
                .append(ixnevioGeneratedTestFileName)
                .append("\n ```")
                .append(ixnevioGeneratedFileContent)
                .append(" ```\n");

        return PromptGenerator.getString(outPutBuilder);
    }

    private Optional<TestFileData> processTestFileData(PromptGeneratorContext promptGeneratorContext) {
        // A new processor is created on each call, so the test file is read and parsed again every
        // time the format is generated.
        return new TestFileProcessor(promptGeneratorContext.testPathNames(), promptGeneratorContext.ixnevioGeneratedTestFilePath()).process();
    }

}
