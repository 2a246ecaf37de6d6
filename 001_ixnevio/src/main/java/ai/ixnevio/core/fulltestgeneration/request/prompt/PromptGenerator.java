/*
 * Builds the two text parts of a test generation prompt from a PromptGeneratorContext. The create
 * factories pick an OutputFormatStrategy from the context's prompt type. generateInputStatement
 * writes fixed instructions naming the source class and the existing test file.
 * generatedOutputFormat delegates the file-content section to the chosen strategy. Both parts pass
 * through getString, which JSON-escapes the text before removeExtraQuotes.
 */
package ai.ixnevio.core.fulltestgeneration.request.prompt;

import ai.ixnevio.core.fulltestgeneration.request.outputformat.DefaultOutputFormatStrategy;
import ai.ixnevio.core.fulltestgeneration.request.outputformat.OutputFormatStrategy;
import ai.ixnevio.core.fulltestgeneration.request.outputformat.IxnevioTestOutputFormatStrategy;
import ai.ixnevio.core.llm.prompt.InputValuesPromptGenerator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
@Getter
@AllArgsConstructor
public class PromptGenerator {
    /**
     * Set only through the constructor. The public Lombok constructor accepts any strategy and a
     * null context without the check done in create.
     */
    private final PromptGeneratorContext promptGeneratorContext;
    private final OutputFormatStrategy outputFormatStrategy;

    /**
     * A null context is rejected here. WITH_IXNEVIO_GENERATED_TEST selects the strategy that
     * includes the existing test file. Every other value, null included, selects the default
     * strategy.
     */
    public static PromptGenerator create(PromptGeneratorContext promptGeneratorContext) {
        if (promptGeneratorContext == null) {
            throw new IllegalArgumentException("PromptGeneratorContext cannot be null");
        }
        OutputFormatStrategy strategy = TestGenerationPromptType.WITH_IXNEVIO_GENERATED_TEST == promptGeneratorContext.testGenerationPromptType() ?
                new IxnevioTestOutputFormatStrategy() : new DefaultOutputFormatStrategy();
        return new PromptGenerator(promptGeneratorContext, strategy);
    }

    /**
     * For a test of one method when there is no existing test file (TestFileGeneratorService):
     * the default strategy, no test paths and an empty test file path.
     */
    public static PromptGenerator create(String sourceFileCode, String pathToSaveFile, String generatedTestFilePackage,
                                         String className, String sourceFileReferencePath, String methodName) {
        return create(new PromptGeneratorContext(sourceFileCode, pathToSaveFile, generatedTestFilePackage, className,
                sourceFileReferencePath, methodName, List.of(), "",
                TestGenerationPromptType.WITHOUT_IXNEVIO_GENERATED_TEST));
    }

    public String getClassName() {
        return promptGeneratorContext.className();
    }

    /**
     * The fully qualified name of the class under test, imported by the generated test.
     */
    public String getImportPath() {
        return promptGeneratorContext.sourceFileReferencePath();
    }

    public String getPathToSaveFile() {
        return promptGeneratorContext.pathToSaveFile();
    }

    public String getGeneratedTestFilePackage() {
        return promptGeneratorContext.generatedTestFilePackage();
    }

    /**
     * This check matters only for instances built directly with the constructor, because create
     * already rejects a null context.
     */
    public String generateInputStatement() {
        if (promptGeneratorContext == null) {
            throw new IllegalArgumentException("PromptGeneratorContext cannot be null");
        }
        StringBuilder promptBuilder = new StringBuilder();
        // Only the last path segment is used, for example "/x/y/FooTest.java" gives
        // "FooTest.java". The empty path set by the six-argument create gives an empty name.
        String testFileName = new File(promptGeneratorContext.ixnevioGeneratedTestFilePath()).getName();

        // Everything here is fixed text except the class name, labelled as the file name, and the
        // test file name.
        promptBuilder
                .append("You will be provided with two files: ")
                .append("A Java source file containing the code to be tested. File Name: ").append(promptGeneratorContext.className())
                .append(" ")
                .append("An existing test file with some unit tests, some of which may be disabled. ")
                .append("Test File Name: ").append(testFileName)
                .append(" ")
                .append("Your task is to analyze both files and generate comprehensive unit tests that achieve the following objectives: ")
                .append("Completeness: Include all necessary imports, static imports, and any other relevant information to ensure the test file is fully functional without any TODOs or need for manual intervention. The generated tests should be ready to run as-is. ")
                .append("\n  Strictly Ensure all necessary imports are included for the code to run, such as imports for the required classes, annotations (e.g., @Test, @ParameterizedTest, @CsvSource), and any methods or utilities from Junit, Mockito or Hamcrest that are used in the code.")
                .append("\n- Cover all uncovered branch conditions in the source code ")
                .append("\n- Re-enable and update any disabled tests ")
                .append("\n- Add new tests for any untested functionality ")
                .append("\n- Ensure full coverage of all methods, including edge cases ")
                .append("\n- Guidelines:")
                .append("\n- Naming Convention: Follow the naming conventions used in the existing test file. ")
                .append("\n- Test Structure: Maintain the structure of the existing tests ")
                .append("\n- Assertions: Use appropriate assertions from the testing framework used in the existing file ")
                .append("\n- Mocking: If the existing tests use mocking frameworks (e.g., Mockito), continue to use them where appropriate. ")
                .append("\n- Initialization: Pay attention to any specific initialization methods or patterns used in the existing tests, and replicate these in your new tests where necessary. ")
                .append("\n- Missing Information: For ENUM values, constants, or any other information not fully detailed in the source code, refer to and align with the patterns and usage demonstrated in the existing test file. ")
                .append("\n- Disabled Tests: For any @Disabled or @Ignore tests update and re-enable them ")
                .append("\n- Test Coverage: Aim for 100% branch coverage. Include tests for both positive and negative scenarios, as well as edge cases. ")
                .append("\t- Include tests for expected exceptions where applicable.\n")
                .append("\n- Output Format: Provide only the complete, updated test file content in your response. Do not include any explanations, comments, or additional text outside of the test file itself.");

        // The instructions are escaped the same way as the strategy output, so both parts share
        // one encoding.
        return getString(promptBuilder);
    }

    /**
     * The section's content depends wholly on the strategy chosen in create.
     */
    public String generatedOutputFormat(){
        return outputFormatStrategy.generatedOutputFormat(promptGeneratorContext);
    }


    @NotNull
    public static String getString(StringBuilder outPutBuilder) {
        if (outPutBuilder == null){
            return "";
        }
        // A new ObjectMapper is built on each call; it is not shared.
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonOutput;
        try {
            jsonOutput = objectMapper.writeValueAsString(outPutBuilder.toString());
        } catch (JsonProcessingException e) {
            log.error("Error occurred while serializing promptMessage to JSON.", e);
            return "";
        }
        return InputValuesPromptGenerator.removeExtraQuotes(jsonOutput);
    }
}
