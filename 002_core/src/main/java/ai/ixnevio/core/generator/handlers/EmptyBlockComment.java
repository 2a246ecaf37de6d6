/*
 * Wraps the given text as a JavaParser block comment whose getHeader and getFooter return empty
 * strings.
 */
package ai.ixnevio.core.generator.handlers;

import com.github.javaparser.ast.comments.BlockComment;

// To be able to remove header/footers
@SuppressWarnings("unused")
public class EmptyBlockComment extends BlockComment {

	public EmptyBlockComment(String content) {
		super(content);
	}

	public String getHeader() {
		return "";
	}

	public String getFooter() {
		return "";
	}
}
