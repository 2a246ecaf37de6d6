package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;
import ai.ixnevio.core.fulltestgeneration.response.TestFileGenerator;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface that provides abstract methods for generating test files based on the prompt context and generated test code.
 * It defines various operations for processing and creating test files from generated test code.
 */
public interface AbstractTestFileGeneratorService {

    /**
     * Processes the generated test code, creating test file details.
     * It parses the code, generates file names, and creates both test and raw test file details.
     *
     * @param promptGeneratorContext the context for generating test prompts.
     * @param llmGeneratedTestCode   the generated test code from the LLM.
     * @param methodName             the name of the method for which the test file is generated.
     * @return the details of the generated test file.
     */
    default TestFileDetails processGeneratedTestCode(PromptGeneratorContext promptGeneratorContext, String llmGeneratedTestCode, String methodName) {
        // A null parse result is not an error here. The formatted file then falls back to the raw
        // LLM text.
        CompilationUnit compilationUnit = parseGeneratedTestCode(llmGeneratedTestCode);
        // Keeps the file name up to its first dot, so "/tests/FooIxnevioTest.java" gives
        // "FooIxnevioTest" and "Foo.generated.java" gives "Foo". A null path, or one with no file
        // name part, throws a NullPointerException.
        String testFileName = Paths.get(promptGeneratorContext.ixnevioGeneratedTestFilePath()).getFileName().toString().split("\\.")[0];
        return generateTestFileDetails(promptGeneratorContext, compilationUnit, llmGeneratedTestCode, testFileName, methodName);
    }

    /**
     * Parses the generated test code into a {@link CompilationUnit} object for analysis and manipulation.
     *
     * @param llmGeneratedTestCode the generated test code from the LLM.
     * @return a {@link CompilationUnit} representing the parsed test code.
     */
    default CompilationUnit parseGeneratedTestCode(String llmGeneratedTestCode) {
        final JavaParser javaParser = new JavaParser();
        // An absent parse result, or one with reported problems, becomes null, so callers must
        // handle null rather than a parse exception.
        ParseResult<CompilationUnit> parseResult = javaParser.parse(llmGeneratedTestCode);
        return parseResult.isSuccessful() ? parseResult.getResult().orElse(null) : null;
    }

    /**
     * Generates the test file details including the processed test file and raw test file.
     *
     * @param promptGeneratorContext the context for generating test prompts.
     * @param compilationUnit        the parsed {@link CompilationUnit}.
     * @param llmGeneratedTestCode   the raw generated test code.
     * @param testFileName           the generated test file name.
     * @param methodName             the name of the method for which the test file is generated.
     * @return the details of the generated test file, including raw and formatted file data.
     */
    default TestFileDetails generateTestFileDetails(PromptGeneratorContext promptGeneratorContext, CompilationUnit compilationUnit, String llmGeneratedTestCode, String testFileName, String methodName) {
        TestFileGenerator testFileGenerator = createTestFileGenerator(promptGeneratorContext, compilationUnit, llmGeneratedTestCode, testFileName);
        // The raw file name is built from the class and the method. Class "Foo" with method "bar"
        // gives "FooBarTest", and an empty method name gives "FooTest".
        String rawtestFileName = promptGeneratorContext.className() + StringUtils.capitalize(methodName) + "Test";
        TestFileGenerator rawTestFileGenerator = createRawTestFileGenerator(promptGeneratorContext, llmGeneratedTestCode, rawtestFileName);

        // The formatted file takes its name from the generated test path, while the raw file uses
        // the name built above. Both go to the same save path and package.
        return new TestFileDetails(testFileName, testFileGenerator.getTestContent(), rawtestFileName, rawTestFileGenerator.getTestContent());
    }

    /**
     * Creates a {@link TestFileGenerator} for the formatted test file based on the {@link CompilationUnit}.
     *
     * @param promptGeneratorContext the context containing metadata and prompt details.
     * @param compilationUnit        the parsed {@link CompilationUnit}.
     * @param llmGeneratedTestCode   the raw generated test code.
     * @param testFileName           the name of the generated test file.
     * @return a {@link TestFileGenerator} for the formatted test file.
     */
    default TestFileGenerator createTestFileGenerator(PromptGeneratorContext promptGeneratorContext, CompilationUnit compilationUnit, String llmGeneratedTestCode, String testFileName) {
        // A parsed unit is re-printed through JavaParser, which normalises layout. Without one,
        // the LLM text is used unchanged.
        return new TestFileGenerator(
                promptGeneratorContext.pathToSaveFile(),
                testFileName,
                promptGeneratorContext.generatedTestFilePackage(),
                compilationUnit != null ? compilationUnit.toString() : llmGeneratedTestCode,
                promptGeneratorContext.sourceFileReferencePath()
        );
    }

    /**
     * Creates a {@link TestFileGenerator} for the raw test file.
     *
     * @param promptGeneratorContext the context containing metadata and prompt details.
     * @param llmGeneratedTestCode   the raw generated test code.
     * @param rawTestFileName        the name of the raw test file.
     * @return a {@link TestFileGenerator} for the raw test file.
     */
    default TestFileGenerator createRawTestFileGenerator(PromptGeneratorContext promptGeneratorContext, String llmGeneratedTestCode, String rawTestFileName) {
        // The raw file always carries the LLM text verbatim, whether or not it parsed.
        return new TestFileGenerator(
                promptGeneratorContext.pathToSaveFile(),
                rawTestFileName,
                promptGeneratorContext.generatedTestFilePackage(),
                llmGeneratedTestCode,
                promptGeneratorContext.sourceFileReferencePath()
        );
    }

}
