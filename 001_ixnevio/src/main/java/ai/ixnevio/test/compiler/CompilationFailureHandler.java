/*
 * Maps compiler diagnostics to test method names and hands them to CommentHandler. For each error
 * diagnostic with a source, it reads the source text and walks up from the error line to the
 * nearest line starting with "@Test". From the line after that annotation it walks down to the
 * first line starting with "void " or "public void" and pulls out the name before "(". When no
 * annotation or method line is found, "Unknown" is recorded, which makes CommentHandler comment
 * the whole file.
 */
package ai.ixnevio.test.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import lombok.extern.slf4j.Slf4j;

/**
 * This class contains the logic of extracting the invalid test methods from compilation failure errors.
 */
@Slf4j
public class CompilationFailureHandler {

    /**
     * Adds one name per error diagnostic that has a source and a positive line, so names can repeat and
     * the list can be empty.
     */
    public void handle(DiagnosticCollector<JavaFileObject> diagnostics, String filePath, String className) {
        List<String> methodsToBeCommented = new ArrayList<>();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            // A null locale asks for the message in the default locale.
            String errorMessage = diagnostic.getMessage(null);
            Diagnostic.Kind errorKind = diagnostic.getKind();
            // Diagnostics of every kind, warnings included, are logged; only errors mark a method.
            log.error("Error of kind {} on line {} in {}: {}",
                    errorKind,
                    diagnostic.getLineNumber(),
                    diagnostic.getSource() != null ? diagnostic.getSource().toUri() : diagnostic.getCode(),
                    errorMessage);

            if (errorKind == Diagnostic.Kind.ERROR && diagnostic.getSource() != null) {
                String sourceCode = null;
                try (InputStream inputStream = diagnostic.getSource().openInputStream()) {
                    sourceCode = new String(inputStream.readAllBytes());
                } catch (IOException e) {
                    log.error("IOException occurred in CompilationFailureHandler {}", e.getMessage());
                }
                if (sourceCode != null && diagnostic.getLineNumber() > 0) {
                    // Array index i holds source line i + 1, since diagnostic line numbers start
                    // at 1.
                    String[] lines = sourceCode.split(Constants.LINE_SEPARATOR);
                    long testAnnotation = getTestAnnotation(lines, diagnostic.getLineNumber());
                    String methodName = getMethodName(lines, testAnnotation);
                    log.info("Processing Method: {}", methodName);
                    methodsToBeCommented.add(methodName);
                }
            }
        }

        CommentHandler commentHandler = new CommentHandler();
        commentHandler.commentTestCode(filePath, methodsToBeCommented, className);
    }

    private long getTestAnnotation(String[] lines, long lineNumber) {
        return IntStream.iterate((int) lineNumber - 1, i -> i >= 0, i -> i - 1)
                .filter(i -> lines[i].trim().startsWith(Constants.TEST_ANNOTATION))
                .mapToLong(i -> i + 1)
                .findFirst()
                .orElse(-1L);
    }

    private static String getMethodName(final String[] lines, final long lineNumber) {
        if (lineNumber == -1) {
            return Constants.UNKNOWN_METHOD_NAME;
        }
        return IntStream.iterate((int) lineNumber, i -> i < lines.length, i -> i + 1)
                .mapToObj(i -> lines[i].trim())
                .filter(line -> line.startsWith(Constants.METHOD_PREFIX_VOID) || line.startsWith(Constants.METHOD_PREFIX_PUBLIC_VOID))
                .map(CompilationFailureHandler::extractMethodName)
                .findFirst()
                .orElse(Constants.UNKNOWN_METHOD_NAME);
    }

    private static String extractMethodName(String line) {
        // The pattern needs "void", whitespace, a word and then "(" after optional spaces, so a
        // matching prefix line without "(" still yields "Unknown".
        Pattern pattern = Pattern.compile("\\bvoid\\s+(\\w+)\\s*\\(");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return Constants.UNKNOWN_METHOD_NAME;
    }
}
