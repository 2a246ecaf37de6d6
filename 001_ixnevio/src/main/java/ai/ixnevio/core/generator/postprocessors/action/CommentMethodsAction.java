/*
 * Reloads a saved test file while keeping its original layout, asks a post-processing engine to
 * comment out the given methods, and prints the tree back. It then drops stray semicolon lines and
 * formats the text when a formatter is supplied. Returns null if the saved file cannot be loaded.
 */
package ai.ixnevio.core.generator.postprocessors.action;

import ai.ixnevio.core.facade.Formatter;
import ai.ixnevio.core.facade.vo.MethodsToComment;
import ai.ixnevio.core.generator.postprocessors.PostProcessingEngine;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;

import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CommentMethodsAction {

    private final PostProcessingEngine engine = new PostProcessingEngine();

    public String comment(MethodsToComment comment, Formatter formatter) {
        log.debug("Commenting failed compilation failures on test class " + comment.getTestFile().getName());
        CompilationUnit compilationUnit = ReconciliatorUtil.loadSavedTestFilePreservingFormat(comment.getTestFile());
        if (compilationUnit == null) {
            return null;
        }
        this.engine.doCommentCompilationError(compilationUnit, comment.getMethods());
        String commentedContent = removeEmptyStatements(LexicalPreservingPrinter.print(compilationUnit));
        String formatedContent;
        if (formatter != null) {
            formatedContent = formatter.formatCode(commentedContent);
        } else {
            formatedContent = commentedContent;
        }
        return formatedContent;
    }

    /**
     * Lines whose trimmed text is just ";" are dropped and the rest are rejoined with "\n", so
     * CRLF endings and any final newline are not kept.
     */
    private String removeEmptyStatements(String content) {
        return content.lines().filter(l -> !l.trim().equals(";")).collect(Collectors.joining("\n"));
    }

}
