/*
 * Hashes a method declaration by its printed source with comments stripped, so changing only
 * comments leaves the hash the same.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.common.HashUtil;
import ai.ixnevio.core.common.visitors.CommentRemoverVisitor;

import com.github.javaparser.ast.body.MethodDeclaration;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class JavaParserHashUtil {
    public static String getMethodDeclarationHash(MethodDeclaration methodDeclaration) {
        // Works on a clone so removing comments does not alter the caller's syntax tree.
        MethodDeclaration methodDeclarationForHash = methodDeclaration.clone();
        new CommentRemoverVisitor().visit(methodDeclarationForHash, null);
        return HashUtil.generateHash(methodDeclarationForHash.toString());
    }
}
