/*
 * Loads a previously saved test file and returns its name with its printed source. When test names
 * are given, it first deletes every @Test method whose name is not listed. A null load result
 * gives an empty Optional. An empty name list returns the whole file unchanged in structure. A
 * file left with no method declarations at all also gives an empty Optional.
 */
package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.core.fulltestgeneration.request.TestFileData;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Name;

import java.io.File;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TestFileProcessor {
    private final List<String> testPathNames;
    private final String ixnevioGeneratedTestFilePath;


    public TestFileProcessor(List<String> testPathNames, String ixnevioGeneratedTestFilePath) {
        this.testPathNames = testPathNames;
        this.ixnevioGeneratedTestFilePath = ixnevioGeneratedTestFilePath;
    }

    public Optional<TestFileData> process() {
        File file = new File(ixnevioGeneratedTestFilePath);
        CompilationUnit compilationUnit = ReconciliatorUtil.loadSavedTestFile(file);
        if (compilationUnit == null){
            log.error("Failed to load saved test file: Compilation unit is null");
            return Optional.empty();
        }
        if (testPathNames.isEmpty()) {
            // The file name is the last path segment only. The content is the JavaParser
            // pretty-printed form, not the original text.
            return Optional.of(new TestFileData(file.getName(), compilationUnit.toString()));
        }
        // findAll returns a separate list, so removing nodes from the tree inside forEach does not
        // disturb the iteration.
        List<MethodDeclaration> methods = compilationUnit.findAll(MethodDeclaration.class);
        methods.forEach(method -> {
            // Only an annotation whose name is written exactly "Test" counts. A qualified form
            // such as org.junit.jupiter.api.Test produces a different string and is kept as a
            // non-test method.
            boolean isTestMethod = method.getAnnotations().stream().map(AnnotationExpr::getName).map(Name::asString)
                    .anyMatch(annotationName -> annotationName.equals("Test"));//check the method is a test method
            if (isTestMethod && !testPathNames.contains(method.getNameAsString())) {
                method.remove();
            }
        });
        // Non-test methods also count. With names ["a"] and no test called a, a remaining
        // @BeforeEach setUp still makes the file be returned.
        if (compilationUnit.findAll(MethodDeclaration.class).isEmpty()) {
            return Optional.empty();
        }
        String filteredContent = compilationUnit.toString();
        return Optional.of(new TestFileData(file.getName(), filteredContent));
    }
}
