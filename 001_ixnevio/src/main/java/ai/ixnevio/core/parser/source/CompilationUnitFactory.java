/*
 * Parses one Java source file into a JavaParser compilation unit whose symbols resolve against the
 * execution context's class loader. Each call builds a fresh type solver, symbol solver and
 * parser, so nothing is shared between parses.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;

import java.io.File;
import java.io.FileNotFoundException;

public class CompilationUnitFactory {

    public CompilationUnit create(final String classFilePath) {
        TypeSolver typeSolver = new ClasspathTypeSolver();
        JavaSymbolSolver symbolSolver = new JavaSymbolSolver(typeSolver);
        JavaParser parser = new JavaParser();
        parser.getParserConfiguration().setSymbolResolver(symbolSolver);
        // Comments are left unattached to AST nodes.
        parser.getParserConfiguration().setAttributeComments(false);
        try {
            ParseResult<CompilationUnit> result = parser.parse(new File(classFilePath));
            // Throws NoSuchElementException when parsing yields no tree.
            CompilationUnit compilationUnit = result.getResult().orElseThrow();
            // Storing the solver on the unit lets nodes of this tree be resolved later without the
            // parser configuration at hand.
            compilationUnit.setData(Node.SYMBOL_RESOLVER_KEY, symbolSolver);
            return compilationUnit;
        } catch (FileNotFoundException e) {
            // A missing file surfaces as an IllegalArgumentException carrying the path.
            throw new IllegalArgumentException("Invalid path " + classFilePath);
        }
    }

}
