/*
 * Produces the final test source by merging newly generated code with an existing test file.
 * render first runs setup, which parses the old file, builds an empty class shell named after its
 * primary type and wraps it in a new compilation unit that keeps the old package and module. The
 * reconciliators built from the library template then run over the new and saved trees, the shell,
 * the unit and both parameter sets, and the unit's text is returned. When no usable old file
 * exists or reconciliation throws, the generated unit's text is returned instead.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.reconciliator.CompositeReconciliator;
import ai.ixnevio.core.reconciliator.ReconciliatorFactory;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.io.File;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class ClassRenderer {
    private final File oldTestFile;
    private final CompilationUnit newTestFile;
    /**
     * This field, classDeclaration and finalCompilationUnit stay null until setup succeeds, so
     * reconciliation runs only after setup returns true.
     */
    private CompilationUnit alreadySavedTestFile;

    private ClassOrInterfaceDeclaration classDeclaration;
    private CompilationUnit finalCompilationUnit;
    private TestInputParameters testInputParameters;
    private TestInputParameters savedTestInputParams;
    /**
     * Created once per renderer and wrapped in a new CompositeReconciliator on every render.
     */
    private final List<TestCodeReconciliator> testCodeReconciliationList;

    public ClassRenderer(File oldTestFile,
                         TestOutputData testOutputData, UnitTestLibraryTemplate unitTestLibraryTemplate,
                         TestInputParameters newTestInputParams, TestInputParameters oldTestInputParams) {

        this.oldTestFile = oldTestFile;
        // Only the compilation unit is kept from testOutputData.
        this.newTestFile = testOutputData.getCompilationUnit();
        this.testCodeReconciliationList = ReconciliatorFactory.createHandlers(unitTestLibraryTemplate);
        this.testInputParameters = newTestInputParams;
        this.savedTestInputParams = oldTestInputParams;
    }

    public String render() {
        // setup returns false when the old file is absent or has no primary type, and the
        // generated code is then returned untouched.
        if (!setup())
            return newTestFile.toString();

        try {
            new CompositeReconciliator(testCodeReconciliationList)
                    .reconcile(newTestFile, alreadySavedTestFile, classDeclaration, finalCompilationUnit, testInputParameters, savedTestInputParams);

            return finalCompilationUnit.toString();
        } catch (Exception e) {
            log.info("Test code reconciliation skipped due to : {}", e.getClass().getSimpleName());
            log.error("error while performing test code reconciliation", e);
            return newTestFile.toString();
        }
    }


    private boolean setup() {

        // The null check comes first, so a missing file object is treated like a file that does
        // not exist.
        if (oldTestFile != null && oldTestFile.exists()) {
            alreadySavedTestFile = ReconciliatorUtil.parseJavaFile(oldTestFile);
            if (!initializeClassDeclaration())
                return false;
            initializeFinalCompilationUnit();
            return true;
        }
        return false;
    }

    private boolean initializeClassDeclaration() {
        TypeDeclaration<?> primaryType = ReconciliatorUtil.getPrimaryType(alreadySavedTestFile);
        if (primaryType == null)
            return false;
        // The shell copies only modifiers, annotations and name from the saved primary type; false
        // marks it as a class rather than an interface, and the empty lists carry over no type
        // parameters, supertypes or members.
        classDeclaration = new ClassOrInterfaceDeclaration(
                primaryType.getModifiers(),
                primaryType.getAnnotations(),
                false,
                primaryType.getName(),
                new NodeList<>(),
                new NodeList<>(),
                new NodeList<>(),
                new NodeList<>(),
                new NodeList<>()
        );
        return true;
    }

    private void initializeFinalCompilationUnit() {
        // Starting with no imports and a single class, the unit's remaining content is left for
        // the reconciliators.
        finalCompilationUnit = new CompilationUnit(
                alreadySavedTestFile.getPackageDeclaration().orElse(null),  // package of the saved test file, if any
                new NodeList<>(), // no imports
                new NodeList<>(classDeclaration), // new class
                alreadySavedTestFile.getModule().orElse(null)  // module of the saved test file, if any
        );
    }
}
