/*
 * Contract for one reconciliation step. Both methods are empty by default, so an implementation
 * overrides only the Java-source or the YAML variant it handles. GeneratedTestReconciliatorEngine
 * passes the saved file as oldTestFile and the generated one as newTestFile.
 */
package ai.ixnevio.core.reconciliator;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

public interface TestCodeReconciliator {
    default void reconcile(CompilationUnit oldTestFile, CompilationUnit newTestFile, ClassOrInterfaceDeclaration classDeclaration, CompilationUnit finalCompilationUnit,
                           final TestInputParameters currentTestInputParams, final TestInputParameters savedTestInputParams) {
    }
    default void reconcileYaml(final CompilationUnit compilationUnit, TestInputParameters savedTestInputParameters,
                               TestInputParameters newTestInputParameters) {

    }
}
