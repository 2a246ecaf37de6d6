/*
 * Rewrites the new test file without the methods a comparison marked as changed, and returns their
 * names. Only results whose status reports changed are picked; if none are, the file is not
 * touched and an empty list comes back. Otherwise the file is parsed and MethodRemoverVisitor
 * drops those names. The whole compilation unit is then printed back over the same file.
 */
package ai.ixnevio.core.generator.comparator;

import ai.ixnevio.core.facade.CompareTestFilesResult;
import ai.ixnevio.core.facade.TestMethodResult;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class DeleteChangedMethods {

    public List<String> deleteChangedMethod(File newTestFile, CompareTestFilesResult result) {
        List<String> methodsToBeDeleted = result.getMethods()
                        .stream()
                        .filter(method -> method.getStatus().isChanged())
                        .map(TestMethodResult::getTestName)
                        .toList();
        if (methodsToBeDeleted.isEmpty()) {
            return List.of();
        }
        try {
            ParseResult<CompilationUnit> cu = new JavaParser().parse(newTestFile);
            // A parse that yields no result makes orElseThrow throw NoSuchElementException, which
            // is not caught here.
            CompilationUnit n = cu.getResult().orElseThrow();
            MethodRemoverVisitor visitor = new MethodRemoverVisitor(methodsToBeDeleted);
            n.accept(visitor, null);
            try (FileWriter writer = new FileWriter(newTestFile)) {
                writer.write(n.toString());
            }
            return methodsToBeDeleted;
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Invalid test file " + newTestFile.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalArgumentException("Error writing to the file " + newTestFile
                    .getAbsolutePath(), e);
        }
    }
}
