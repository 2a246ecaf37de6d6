package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MethodExtractor {

    private final TestFileMetadata testConfiguration;

    /**
     * Constructor for MethodExtractor.
     *
     * @param testConfiguration the TestConfiguration
     */
    public MethodExtractor(TestFileMetadata testConfiguration) {
        this.testConfiguration = testConfiguration;
    }

    /**
     * This method is used to get the public or protected methods of the class.
     *
     * @return the Map<MethodDeclaration, String>
     */
    public Map<MethodDeclaration, String> getPublicOrProtectedMethods() {
        // Any failure is logged and turns into an empty map, including a parse error or a file
        // with no top-level class. Callers therefore cannot tell a failure from no matches.
        try {
            CompilationUnit cu = parseJavaFile(testConfiguration.sourceFilePath());
            List<ClassOrInterfaceDeclaration> classDeclarations = getClassOrInterfaceDeclarations(cu);
            return findPublicOrProtectedMethods(cu, classDeclarations,
                    testConfiguration.llmTestTargetsMethodsOrEntireClassMethods());
        } catch (Exception e) {
            log.error("Failed to get public method list", e);
            return new HashMap<>();
        }
    }

    /**
     * This method is used to parse the java file.
     *
     * @param sourceFilePath the source file path
     * @return the CompilationUnit
     * @throws IOException
     */
    private CompilationUnit parseJavaFile(String sourceFilePath) throws IOException {
        Path path = Paths.get(sourceFilePath);
        JavaParser javaParser = new JavaParser();
        // A parse that yields no CompilationUnit becomes an IOException, which
        // getPublicOrProtectedMethods catches.
        return javaParser.parse(path).getResult().orElseThrow(() -> new IOException("Error parsing the file"));
    }

    /**
     * This method is used to get the list of class or interface declarations from the compilation unit.
     *
     * @param cu the CompilationUnit
     * @return the List<ClassOrInterfaceDeclaration>
     */
    private List<ClassOrInterfaceDeclaration> getClassOrInterfaceDeclarations(CompilationUnit cu) {
        // Only direct children of the compilation unit are taken, so nested types are not listed.
        // Enums and records are not ClassOrInterfaceDeclaration and are skipped.
        return cu.getChildNodes().stream()
                .filter(ClassOrInterfaceDeclaration.class::isInstance)
                .map(ClassOrInterfaceDeclaration.class::cast)
                .toList();
    }

    /**
     * This method is used to find the public or protected methods in the compilation unit.
     *
     * @param cu                 the CompilationUnit
     * @param classDeclarations  the List<ClassOrInterfaceDeclaration>
     * @param methodSignatureMap the Map<String, String>
     * @return the Map<MethodDeclaration, String>
     */
    private Map<MethodDeclaration, String> findPublicOrProtectedMethods(CompilationUnit cu,
                                                                        List<ClassOrInterfaceDeclaration> classDeclarations, Map<String, String> methodSignatureMap) {
        Map<MethodDeclaration, String> publicOrProtectedMethods = new HashMap<>();
        // Only the first top-level type supplies the type parameters used in signatures. get(0)
        // throws on an empty list, and the caller turns that into an empty map.
        ClassOrInterfaceDeclaration classDeclaration = classDeclarations.get(0);
        new VoidVisitorAdapter<Void>() {
            @Override
            public void visit(MethodDeclaration n, Void arg) {
                // Children are visited first, so methods of nested and anonymous classes are also
                // collected. They are signed with the first type's parameters.
                super.visit(n, arg);
                String methodSignature = ExpressionHandlerUtil.getMethodSignatureFromDeclaration(n
                        , classDeclaration.getTypeParameters());
                // A null map means every public or protected method is taken. Otherwise the built
                // signature must be a key of the map.
                if (isPublicOrProtected(n) && (methodSignatureMap == null || methodSignatureMap
                        .containsKey(methodSignature))) {
                    // The value is the map's entry for the signature, or the declared return type
                    // text when no map is given.
                    publicOrProtectedMethods.put(n, methodSignatureMap != null ? methodSignatureMap
                            .get(methodSignature) : n.getType().asString());
                }
            }
        }.visit(cu, null);

        return publicOrProtectedMethods;
    }

    /**
     * This method is used to check if the method is public or protected.
     *
     * @param n the MethodDeclaration
     * @return boolean
     */
    private boolean isPublicOrProtected(MethodDeclaration n) {
        return n.isPublic() || n.isProtected();
    }
}
