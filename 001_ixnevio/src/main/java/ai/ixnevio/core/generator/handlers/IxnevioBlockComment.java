/*
 * JavaParser block comment that reports empty header and footer strings, so nothing is added
 * before or after its content.
 */
package ai.ixnevio.core.generator.handlers;

import com.github.javaparser.ast.comments.BlockComment;

public class IxnevioBlockComment extends BlockComment {

    public IxnevioBlockComment(String content) {
        super(content);
    }

    @Override
    public String getHeader() {
        return "";
    }

    @Override
    public String getFooter() {
        return "";
    }
}
