/*
 * Runs AnnotatedBodyReconciliator twice with the same arguments: first for methods annotated
 * BeforeAll or BeforeEach, then for AfterAll or AfterEach. In each pass, statements from the new
 * hook methods are merged into the same-named old hooks, and those bodies are copied into
 * oldClassDecl.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.Arrays;

/**
 * Merges JUnit5 lifecycle hook methods:
 * the setup hooks (BeforeAll, BeforeEach) and then the teardown hooks (AfterAll, AfterEach).
 */
public class JUnit5HooksReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        AnnotatedBodyReconciliator reconciliator = new AnnotatedBodyReconciliator(Arrays.asList("BeforeAll", "BeforeEach"));
        reconciliator.reconcile(oldDoc, newDoc, oldClassDecl, finalDoc, oldYamlInstrumentedData, oldYamlExecutedData);

        // This pass sees oldDoc after the setup-hook pass has already changed it. A method
        // carrying both a setup and a teardown annotation is merged twice.
        reconciliator = new AnnotatedBodyReconciliator(Arrays.asList("AfterAll", "AfterEach"));
        reconciliator.reconcile(oldDoc, newDoc, oldClassDecl, finalDoc, oldYamlInstrumentedData, oldYamlExecutedData);
    }
}
