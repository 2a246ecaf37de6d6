/*
 * Reads and writes a YAML file holding an array of TestResultInfo records, using one Jackson
 * mapper built in the constructor. appendResultsToYaml merges new records onto whatever the file
 * already holds and rewrites the whole file. printFailedTestResultsAndExitIfFailed reads the same
 * format back, logs each record whose status is "failed" (ignoring case), and ends the JVM when
 * there is at least one.
 */
package ai.ixnevio.test.executor.util;

import ai.ixnevio.test.listener.TestResultInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TestResultExporter {

    private final ObjectMapper yamlMapper;

    public TestResultExporter() {
        this.yamlMapper = new ObjectMapper(new YAMLFactory());
        // Registers every Jackson module found on the classpath through ServiceLoader, so field
        // types those modules support can be written and read back.
        yamlMapper.findAndRegisterModules();
        yamlMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    public void appendResultsToYaml(List<TestResultInfo> newTestResults, File file) throws IOException {
        List<TestResultInfo> existingResults = new ArrayList<>();

        // Read existing results from the YAML file
        if (file.exists()) {
            try {
                TestResultInfo[] resultsArray = yamlMapper.readValue(file, TestResultInfo[].class);
                // The array is copied into an ArrayList because List.of returns an immutable list,
                // and addAll below must be able to grow it.
                existingResults = new ArrayList<>(List.of(resultsArray));
            } catch (IOException e) {
                // A file that exists but cannot be parsed is only logged; the write below then
                // replaces its contents with just the new results.
                log.warn("Error reading existing results: " + e.getMessage());
            }
        }

        // Append new results to the existing ones
        existingResults.addAll(newTestResults);

        // Write the updated list back to the YAML file
        yamlMapper.writeValue(file, existingResults);
    }

    /**
     * A missing file counts as having no failures. The exit status -1 is reported as 255 by POSIX
     * shells, which still fails a CI step.
     */
    public void printFailedTestResultsAndExitIfFailed(File file) throws IOException {
        List<TestResultInfo> failedResults = new ArrayList<>();

        // Read existing results from the YAML file
        if (file.exists()) {
            try {
                TestResultInfo[] resultsArray = yamlMapper.readValue(file, TestResultInfo[].class);
                for (TestResultInfo result : resultsArray) {
                    if ("failed".equalsIgnoreCase(result.getStatus())) {
                        failedResults.add(result);
                    }
                }
            } catch (IOException e) {
                log.warn("Error reading test results: " + e.getMessage());
                // An unreadable file returns here, before both the summary log and the exit, so a
                // corrupt results file never fails the process.
                return;
            }
        }

        // Print failed test results
        if (!failedResults.isEmpty()) {
            // Every failed entry is logged before exiting, so the full list appears in the output;
            // System.exit then stops the JVM, and no code after this method runs.
            log.info("Failed Test Results:");
            for (TestResultInfo result : failedResults) {
                log.info("className: {}, methodName: {}, status: {}", result.getClassName(), result.getMethodName(), result.getStatus());
            }
            // Exit the program with error code -1
            System.exit(-1);
        } else {
            log.info("No failed test results found.");
        }
    }
}
