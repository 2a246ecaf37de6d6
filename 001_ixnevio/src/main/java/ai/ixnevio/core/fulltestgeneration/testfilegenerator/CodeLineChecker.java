package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.stmt.BlockStmt;

/**
 * Measures class size by the source lines spanned by method bodies, braces and blank lines
 * included. A body running from line 10 to line 14 counts 5.
 */
public class CodeLineChecker {

    private static final int MAX_LINES_THRESHOLD = 300;

    /**
     * @param compilationUnit The parsed Java source file.
     * @return True if the total lines of methods exceed the maximum threshold, false otherwise.
     */
    public boolean checkCodeLinesForLLMCalls(CompilationUnit compilationUnit) {
        int lineCount = countCodeLines(compilationUnit);
        // The comparison is strictly greater, so exactly 300 lines is still allowed.
        return lineCount > MAX_LINES_THRESHOLD;
    }

    /**
     * @param compilationUnit The parsed Java source file.
     * @return The total number of lines of code in all methods.
     */
    private int countCodeLines(CompilationUnit compilationUnit) {
        // Includes methods of nested and anonymous classes. Constructors are not counted.
        return compilationUnit.findAll(MethodDeclaration.class).stream()
                .mapToInt(CodeLineChecker::countMethodLines)
                .sum();
    }

    /**
     * @param method The MethodDeclaration to analyze.
     * @return The number of lines in the method body.
     */
    private static int countMethodLines(MethodDeclaration method) {
        // Abstract and interface methods have no body and count 0.
        return method.getBody()
                .map(CodeLineChecker::countBlockLines)
                .orElse(0);
    }

    /**
     * @param body The BlockStmt representing the method body.
     * @return The number of lines in the block statement.
     */
    private static int countBlockLines(BlockStmt body) {
        // A body without position information counts as 0.
        return body.getEnd()
                .flatMap(end -> body.getBegin().map(begin -> end.line - begin.line + 1))
                .orElse(0);
    }
}
