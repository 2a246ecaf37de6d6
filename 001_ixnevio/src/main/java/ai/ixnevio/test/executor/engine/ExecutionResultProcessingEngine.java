/*
 * For each failed-test record, parses its test file, has TestDisablingEngineTask work on the
 * failed test names for the given platform, and optionally overwrites the file. Unlike
 * CommentHandler, it prints with toString, so the file's original formatting is not kept.
 */
package ai.ixnevio.test.executor.engine;

import ai.ixnevio.test.executor.engine.postprocessing.FailedTestCasesData;
import ai.ixnevio.test.executor.platform.UnitTestExecutionPlatform;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecutionResultProcessingEngine {

    public void postProcessingAfterTestExecution(List<FailedTestCasesData> inputs, UnitTestExecutionPlatform platform, boolean writeToDisk) {
        inputs.forEach(input -> {
            log.debug("Disabling tests on test class " + input.getTestFile().getName() );
            // A file that hits an IOException yields null and is skipped, and the remaining inputs
            // still run.
            CompilationUnit compilationUnit = loadSavedTestFile(input.getTestFile());
            if (compilationUnit != null) {
                TestDisablingEngineTask engine = new TestDisablingEngineTask();
                engine.doDisableFailTestCases(compilationUnit, input.getFailedTestCases(), platform);
                // When writeToDisk is false, the file is left unchanged and the edited unit is
                // discarded.
                this.writeToDisk(writeToDisk, input, compilationUnit.toString());
            }
        });
    }

    public static CompilationUnit loadSavedTestFile(File file) {
        try {
            ParseResult<CompilationUnit> parse = new JavaParser().parse(file);
            // orElseThrow throws NoSuchElementException when there is no parse result; it is not
            // caught, so it stops the loop over the remaining inputs.
            return parse.getResult().orElseThrow();
        } catch (IOException e) {
            log.error("error parsing file: ", e);
        }
        return null;
    }

    private void writeToDisk(boolean writeToDisk, FailedTestCasesData input, String formattedContent) {
        if (writeToDisk) {
            try {
                Files.write(input.getTestFile().toPath(), formattedContent.getBytes());
            } catch (IOException e) {
                log.error("Fail to save file " + input.getTestFile().getAbsolutePath(), e);
            }
        }
    }
}
