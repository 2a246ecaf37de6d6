/*
 * Resolves types through the class loader of the current execution context, placed inside a
 * combined solver so that further solvers can be added.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.context.ExecutionContextHolder;

import com.github.javaparser.symbolsolver.resolution.typesolvers.ClassLoaderTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;

public class ClasspathTypeSolver extends CombinedTypeSolver {

    public ClasspathTypeSolver() {
        super.add(new ClassLoaderTypeSolver(ExecutionContextHolder.get().getClassLoader().getOriginalClassLoader()));
    }
}
