/*
 * Comments out test code in a source file on disk. When the method list holds "Unknown", every
 * line of the file is prefixed with "// ". Otherwise the file is parsed with lexical preservation,
 * CommentMethodsVisitor rewrites the listed methods' bodies, the lone ";" lines are stripped from
 * the printed result, and the file is overwritten. Read and write failures are logged, not
 * rethrown.
 */
package ai.ixnevio.test.compiler;

import ai.ixnevio.test.commons.postprocessors.visitor.CommentMethodsVisitor;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * This class handles the commenting code.
 */

@Slf4j
public class CommentHandler {

    public void commentTestCode(String filePath, List<String> methodsToBeCommented, String className) {

        // "Unknown" is Constants.UNKNOWN_METHOD_NAME, which CompilationFailureHandler records when
        // it cannot locate a failing method, so one such entry comments the whole file.
        if (methodsToBeCommented.contains("Unknown")) {
            commentEntireTestClass(filePath);
            return;
        }
        File testFile = new File(filePath);
        CompilationUnit compilationUnit = CommentHandler.loadSavedTestFilePreservingFormat(testFile);
        if (compilationUnit != null) {
            CommentMethodsVisitor visitor = new CommentMethodsVisitor(methodsToBeCommented);
            compilationUnit.accept(visitor, null);
            // Filtering lines whose trimmed text is exactly ";" drops the empty statements left by
            // the visitor; joining with "\n" turns every line ending into LF and drops any
            // trailing newline.
            String commentedContent = removeEmptyStatements(LexicalPreservingPrinter.print(compilationUnit));
            try {
                // getBytes encodes with the platform default charset.
                Files.write(testFile.toPath(), commentedContent.getBytes());
            } catch (IOException e) {
                log.error("error parsing file: {}", className, e);
            }
        }
    }

    private void commentEntireTestClass(String filePath) {
        try {
            Path path = Paths.get(filePath);
            List<String> fileLines = Files.readAllLines(path);
            commentFileLines(fileLines);
            Files.write(path, fileLines);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    private void commentFileLines(List<String> fileLines) {
        // subList over the full range is a view, so replaceAll edits fileLines in place; for
        // example "import x;" becomes "// import x;".
        List<String> sublist = fileLines.subList(0, fileLines.size());
        sublist.replaceAll(line -> "// " + line);
    }

    private static CompilationUnit loadSavedTestFilePreservingFormat(File file) {
        return LexicalPreservingPrinter.setup(Objects.requireNonNull(loadSavedTestFile(file)));
    }

    private static CompilationUnit loadSavedTestFile(File file) {
        try {
            ParseResult<CompilationUnit> parse = new JavaParser().parse(file);
            // orElseThrow throws NoSuchElementException when parsing yields no result, and only
            // IOException is caught here.
            return parse.getResult().orElseThrow();
        } catch (IOException e) {
            log.error("error parsing file: ", e);
        }
        return null;
    }

    private String removeEmptyStatements(String content) {
        return content.lines()
                .filter(l -> !l.trim().equals(";"))
                .collect(Collectors.joining("\n"));
    }
}
