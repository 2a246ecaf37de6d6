package ai.ixnevio.core.llm;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Map;

/**
 * Renames the variables and methods of a compilation unit before it is sent to the LLM. Hands out
 * names per instance: var1, var2, … and method1, method2, …. The original-to-new names are put in
 * the caller's map, so the answer can be turned back with LLMUtil.deObfuscateLLMResponse.
 */
public class Obfuscator {

    private int variableCounter = 0;
    private int methodCounter = 0;

    /**
     * The unit is changed in place, and the same instance is returned.
     */
    public CompilationUnit obfuscate(CompilationUnit compilationUnit, Map<String, String> obfuscationMap) {
        ObfuscationHandlerFactory.handleExpressions(compilationUnit).handle(obfuscationMap, this);
        return compilationUnit;
    }

    public String getVariableName() {
        return "var" + (++variableCounter);
    }

    public String getMethodName() {
        return "method" + (++methodCounter);
    }
}
