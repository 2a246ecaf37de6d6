/*
 * Parses a Java source file with JavaParser and collects its public and protected methods, each
 * mapped to a return type string. getPublicOrProtectedMethods reads the path from the
 * TestFileMetadata. It parses the file, takes the top-level class or interface declarations, then
 * visits every method declaration in the unit. The method-signature map from the same metadata
 * decides both the filter and the mapped value. Parsing can also be done alone, or followed by
 * stripping all comments through parseAndRemoveComments.
 */
package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SourceCodeExtractor {

    /**
     * Supplies both the source file path and the optional signature-to-return-type map used by
     * getPublicOrProtectedMethods.
     */
    private final TestFileMetadata testConfiguration;

    public SourceCodeExtractor(TestFileMetadata testConfiguration) {
        this.testConfiguration = testConfiguration;
    }

    /**
     * Any exception becomes an empty map after logging. This covers a parse failure and a file
     * with no top-level class or interface, where get(0) throws.
     */
    public Map<MethodDeclaration, String> getPublicOrProtectedMethods() {
        try {
            CompilationUnit cu = parseJavaFile(testConfiguration.sourceFilePath());
            List<ClassOrInterfaceDeclaration> classDeclarations = getClassOrInterfaceDeclarations(cu);
            return findPublicOrProtectedMethods(
                    cu, classDeclarations,
                    testConfiguration.llmTestTargetsMethodsOrEntireClassMethods()
            );
        } catch (Exception e) {
            log.error("Failed to get public method list", e);
        }

        return new HashMap<>();
    }

    public CompilationUnit parseAndRemoveComments(String sourceFilePath) throws IOException {
        CompilationUnit compilationUnit = parseJavaFile(sourceFilePath);
        removeAllComments(compilationUnit);

        return compilationUnit;
    }

    /**
     * getAllContainedComments returns a list first, so each comment is detached from the tree
     * after collection and not during the walk.
     */
    private void removeAllComments(CompilationUnit compilationUnit) {
        List<Comment> comments = compilationUnit.getAllContainedComments();
        comments.forEach(Comment::remove);
    }


    /**
     * Turns an absent parse result into an IOException, so callers handle one checked failure
     * type.
     */
    public CompilationUnit parseJavaFile(String sourceFilePath) throws IOException {
        Path path = Paths.get(sourceFilePath);

        JavaParser javaParser = new JavaParser();
        return javaParser.parse(path).getResult().orElseThrow(() -> new IOException("Error parsing the file"));
    }

    /**
     * Only direct children of the compilation unit are kept, so nested types are left out. Enum
     * and record declarations are separate JavaParser node types and never match.
     */
    private List<ClassOrInterfaceDeclaration> getClassOrInterfaceDeclarations(CompilationUnit cu) {
        return cu.getChildNodes().stream()
                .filter(ClassOrInterfaceDeclaration.class::isInstance)
                .map(ClassOrInterfaceDeclaration.class::cast)
                .toList();
    }

    private Map<MethodDeclaration, String> findPublicOrProtectedMethods(
            final CompilationUnit cu,
            List<ClassOrInterfaceDeclaration> classDeclarations,
            Map<String, String> methodSignatureMap
    ) {
        Map<MethodDeclaration, String> publicOrProtectedMethods = new HashMap<>();

        // The type parameters of the first top-level class or interface are used for every
        // signature. This includes methods of nested or later top-level types.
        var classDeclaration = classDeclarations.get(0);

        new VoidVisitorAdapter<Void>() {
            @Override
            public void visit(MethodDeclaration n, Void arg) {
                // Calling super first keeps the traversal going into method bodies, so methods of
                // local and anonymous classes are also visited.
                super.visit(n, arg);
                String methodSignature = ExpressionHandlerUtil.getMethodSignatureFromDeclaration(n,
                        classDeclaration.getTypeParameters());

                // A null map means no filtering. Otherwise a method is kept only when its computed
                // signature is an exact key in the map.
                if (isPublicOrProtected(n)
                        && (methodSignatureMap == null || methodSignatureMap.containsKey(methodSignature))) {
                    // maps the method to its return type
                    publicOrProtectedMethods.put(
                            n,
                            methodSignatureMap != null ?
                                    methodSignatureMap.get(methodSignature) : n.getType().asString()
                    );
                }
            }
        }.visit(cu, null);

        return publicOrProtectedMethods;
    }

    /**
     * Only explicit public or protected modifiers qualify, so package-private and private methods
     * are dropped.
     */
    private boolean isPublicOrProtected(MethodDeclaration n) {
        return n.isPublic() || n.isProtected();
    }
}
