package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.List;

/**
 * this class is the entry point for all the reconciliators,
 * it just runs sequentially  all the reconciliator on form first to last in a list
 */
public class GeneratedTestReconciliatorEngine {

    /**
     * List order is run order. Every handler gets the same classDeclaration and
     * finalCompilationUnit objects, after the earlier handlers have run.
     */
    private final List<TestCodeReconciliator> testCodeReconciliationList;

    public GeneratedTestReconciliatorEngine(List<TestCodeReconciliator> testCodeReconciliationList) {
        this.testCodeReconciliationList = testCodeReconciliationList;
    }

    /**
     * Reconciles the newly generated test file with the already saved test file.
     * @param newTestFile The new test file that has been generated.
     * @param alreadySavedTestFile The already saved test file that needs to be reconciled.
     * @param classDeclaration The class declaration of the already saved test file.
     * @param finalCompilationUnit The final compilation unit that has been generated.
     * @param currentTestInputParams The current test input parameters.
     * @param savedTestInputParams The saved test input parameters.
     */
    public void reconcile(final CompilationUnit newTestFile, final CompilationUnit alreadySavedTestFile, final ClassOrInterfaceDeclaration classDeclaration,
                          final CompilationUnit finalCompilationUnit, final TestInputParameters currentTestInputParams, final TestInputParameters savedTestInputParams) {
        // The saved file is passed first and the new file second, matching the (old, new, ...)
        // order of TestCodeReconciliator.reconcile. This engine's own parameters list them the
        // other way round.
        testCodeReconciliationList.forEach(testCodeReconciliation -> testCodeReconciliation.reconcile(alreadySavedTestFile, newTestFile,
                classDeclaration, finalCompilationUnit, currentTestInputParams, savedTestInputParams));
    }
}
