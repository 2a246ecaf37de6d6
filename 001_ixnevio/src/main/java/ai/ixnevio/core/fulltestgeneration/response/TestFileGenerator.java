package ai.ixnevio.core.fulltestgeneration.response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the text of one test file: optional package and source import lines, then the generated
 * code with its first class renamed to the test file name.
 */
@Slf4j
public class TestFileGenerator {
    /**
     * Directory for the test file. It is created when missing before the content is built.
     */
    private final String testFilePath;
    private final String testFileName;
    private final String testFilePackageName;
    private final String llmGeneratedCodeContent;
    private final String sourceFileImportPath;

    public TestFileGenerator(String testFilePath,
                             String testFileName,
                             String testFilePackageName,
                             String llmGeneratedCodeContent,
                             String sourceFileImportPath) {
        this.testFilePath = testFilePath;
        this.testFileName = testFileName;
        this.testFilePackageName = testFilePackageName;
        this.llmGeneratedCodeContent = llmGeneratedCodeContent;
        this.sourceFileImportPath = sourceFileImportPath;
    }

    /**
     * Generates the test content for the specified test file.
     * The content includes package declaration, import statements,
     * and the modified test class code content.
     * The class name in the code content is updated
     * to match the test file name if it differs.
     */
    public String getTestContent() {
        // A failure to create the directory is logged and returns null, so callers must handle a
        // null result. Nothing is written to a file here.
        try {
            // Ensure the directory exists
            ensureDirectoryExists(testFilePath);
            // Build the test file content
            String testFileContent = getTestFileContent();
            log.info("Test content generated for : {}", testFileName);
            return testFileContent;
        } catch (IOException e) {
            log.error("An error occurred while getting path for test file: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Ensures that the directory at the specified path exists.
     * If the directory does not exist, it creates all necessary directories.
     *
     * @param directoryPath The path of the directory to check or create.
     */
    private void ensureDirectoryExists(String directoryPath) throws IOException {
        Path path = Paths.get(directoryPath);

        // Check if the directory exists
        if (!Files.exists(path)) {
            // Create the directory, including any necessary but nonexistent parent directories
            Files.createDirectories(path);
        }
    }

    /**
     * It generates complete test file and fill it with
     * llm generated content.
     * @return the content of the test file
     */

    private String getTestFileContent() {
        StringBuilder contentBuilder = new StringBuilder();

        // Add package declaration
        if (!StringUtils.isEmpty(testFilePackageName)) {
            // A null or empty package name leaves the file in the default package.
            contentBuilder.append("package ").append(testFilePackageName).append(";\n\n");
        }

        // Add source class import path
        if (!StringUtils.isEmpty(sourceFileImportPath)) {
            // A blank source import path adds no import line.
            contentBuilder.append("import ").append(sourceFileImportPath).append(";\n\n");
        }

        // Replace class name in code content if necessary
        String updatedCodeContent = updateClassNameInCodeContent(llmGeneratedCodeContent, testFileName);
        contentBuilder.append(updatedCodeContent);

        return contentBuilder.toString();
    }

    /**
     * Updates the class name in the code content to match the test file name.
     *
     * @param codeContent The original code content.
     * @param fileName    The test file name.
     * @return The updated code content with the correct class name.
     */
    private String updateClassNameInCodeContent(String codeContent, String fileName) {
        // Only the first "class X" found decides the name, and \b keeps words such as "subclass"
        // from matching.
        Pattern pattern = Pattern.compile("\\bclass\\s+(\\w+)");
        Matcher matcher = pattern.matcher(codeContent);

        if (matcher.find()) {
            String originalClassName = matcher.group(1);
            // Example: "class FooTest {" with file name "BarTest" becomes "class BarTest {". Only
            // text of the form "class <name>" is rewritten; other references to the old name stay
            // as they are.
            if (!originalClassName.equals(fileName)) {
                // Replace the original class name with the test file name
                return codeContent.replaceAll("\\bclass\\s+" + originalClassName + "\\b", "class " + fileName);
            }
        }

        return codeContent;
    }
    
}
