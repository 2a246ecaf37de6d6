/*
 * Parses one Java file and maps the simple name of each @Test method to its declaration. The
 * parser gets a symbol solver so MethodNormalizer can later resolve names in these declarations to
 * fields.
 */
package ai.ixnevio.core.generator.comparator;

import ai.ixnevio.core.parser.source.ClasspathTypeSolver;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MethodExtractor {

    public Map<String, MethodDeclaration> extractTestMethods(File file) {
        try {
            JavaSymbolSolver symbolSolver = new JavaSymbolSolver(new ClasspathTypeSolver());
            ParserConfiguration parserConfiguration = new ParserConfiguration().setSymbolResolver(symbolSolver);
            ParseResult<CompilationUnit> cu = new JavaParser(parserConfiguration).parse(file);
            TestMethodsCollector collector = new TestMethodsCollector();
            CompilationUnit n = cu.getResult().orElseThrow();

            collector.visit(n, null);
            Map<String, MethodDeclaration> mapOfMethods = new HashMap<>();
            for (MethodDeclaration method : collector.getMethods()) {
                // Overloaded test methods share a name, so the last one visited replaces the
                // earlier ones in the map.
                mapOfMethods.put(method.getNameAsString(), method);
            }
            return mapOfMethods;
        } catch (FileNotFoundException e) {
            // A missing file counts as having no tests rather than as an error.
            return Collections.emptyMap();
        }
    }
}
