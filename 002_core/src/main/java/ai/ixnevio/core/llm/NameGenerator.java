package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.obfuscationhandlers.ObfuscationHandler;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Map;

/**
 * Hands out names per instance: var1, var2, … and method1, method2, …. Counters start at 0 and
 * increment before use, so a fresh instance restarts at 1.
 */
public class NameGenerator {

    private int variableCounter = 0;
    private int methodCounter = 0;

    public CompilationUnit renameUnit(CompilationUnit cu, Map<String, String> customNameMap) {
        // The unit is changed in place, and the same instance is returned.
        ObfuscationHandler handler = ObfuscationHandlerFactory.createHandler(cu);
        handler.handle(customNameMap, this);
        return cu;
    }

    public String getVariableName() {
        return "var" + (++variableCounter);
    }

    public String getMethodName() {
        return "method" + (++methodCounter);
    }

}
