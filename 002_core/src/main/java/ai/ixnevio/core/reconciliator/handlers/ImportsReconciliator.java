/*
 * Adds every import of oldDoc and then every import of newDoc to finalDoc, so the old imports come
 * first.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.stream.Stream;

/**
 * Merges import declarations from both compilation units into the final unit.
 */
public class ImportsReconciliator implements TestCodeReconciliator {

    @Override
    public void reconcile(CompilationUnit oldDoc,
                          CompilationUnit newDoc,
                          ClassOrInterfaceDeclaration oldClassDecl,
                          CompilationUnit finalDoc,
                          TestInputParameters oldYamlInstrumentedData,
                          TestInputParameters oldYamlExecutedData) {
        // The imports are collected into a list before any is added, so adding to finalDoc cannot
        // disturb the iteration, even if finalDoc is one of the source units.
        Stream.of(oldDoc.getImports(), newDoc.getImports())
                .flatMap(NodeList::stream)
                .toList()
                .forEach(finalDoc::addImport);
    }

}
