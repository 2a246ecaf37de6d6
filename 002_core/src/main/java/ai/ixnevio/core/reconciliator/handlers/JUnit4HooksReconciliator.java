/*
 * Runs AnnotatedBodyReconciliator twice with the same arguments: first for methods annotated
 * Before or BeforeClass, then for After or AfterClass. In each pass, statements from the new hook
 * methods are merged into the same-named old hooks, and those bodies are copied into oldClassDecl.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.Arrays;

/**
 * Merges JUnit4 lifecycle hook methods:
 * the setup hooks (Before, BeforeClass) and then the teardown hooks (After, AfterClass).
 */
public class JUnit4HooksReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        AnnotatedBodyReconciliator reconciliator = new AnnotatedBodyReconciliator(Arrays.asList("Before", "BeforeClass"));
        reconciliator.reconcile(oldDoc, newDoc, oldClassDecl, finalDoc, oldYamlInstrumentedData, oldYamlExecutedData);

        // The second pass reads oldDoc after the first pass has already appended statements to its
        // setup hooks. A method that carries both a setup and a teardown annotation is processed
        // in both passes.
        reconciliator = new AnnotatedBodyReconciliator(Arrays.asList("After", "AfterClass"));
        reconciliator.reconcile(oldDoc, newDoc, oldClassDecl, finalDoc, oldYamlInstrumentedData, oldYamlExecutedData);
    }
}
