/*
 * Maps bytecode positions back to Java source. Each method asks SourceExtractorHolder for a
 * JavaSourceParser for the given class and class loader. It then queries that parser for a
 * method-call range at a line, a return branch at a line, the raw text of a line or a method
 * declaration. Every method returns null when no parser is available, so callers must handle null.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;
import ai.ixnevio.core.parser.source.JavaSourceParser;
import ai.ixnevio.core.parser.source.SourceExtractorHolder;

import java.util.List;

public class InstructionHandlerSourceCodeUtil {

    /**
     * Only the instance method uses this loader; the static methods take their loader as an
     * argument.
     */
    private final ClassLoader classLoader;

    public InstructionHandlerSourceCodeUtil(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Finds the call on the given line by method name and by the parameter type strings that
     * getParametersType builds.
     */
    public MethodExpressionRange getMethodCallExpressionFromSourceCode(final ClassInformation classInfoOfFallbackClass,
                                                                       final int fallbackInstructionLineNumber,
                                                                       final String fallbackMethodName,
                                                                       final List<Parameter2> fallbackMethodParameters) {
        final JavaSourceParser sourceExtractor;

        // The parser is fetched again on every call, here and in the static methods; this class
        // caches nothing.
        sourceExtractor = SourceExtractorHolder.getExtractor().getSourceParser(classLoader, classInfoOfFallbackClass);

        if (sourceExtractor == null) {
            return null;
        }

        return sourceExtractor.findMethodRangeAtLine(fallbackInstructionLineNumber,
            fallbackMethodName,
            getParametersType(fallbackMethodParameters));
    }

    public static SourceCodeBranchExpressionWithRange getReturnExpressionByLineFromSourceCode(final ClassLoader classLoader,
                                                                                              final ClassInformation classInfoOfFallbackClass,
                                                                                              final int fallbackInstructionLineNumber) {
        final JavaSourceParser sourceExtractor;

        sourceExtractor = SourceExtractorHolder.getExtractor().getSourceParser(classLoader, classInfoOfFallbackClass);

        return sourceExtractor != null ? sourceExtractor.getReturnBranch(fallbackInstructionLineNumber) : null;
    }

    /**
     * Returns the text of one source line, or null when no parser exists for the class.
     */
    public static String getLineFromSourceCode(final ClassLoader classLoader,
                                               final ClassInformation classInfoOfFallbackClass,
                                               final int fallbackInstructionLineNumber) {
        final JavaSourceParser sourceExtractor;

        sourceExtractor = SourceExtractorHolder.getExtractor().getSourceParser(classLoader, classInfoOfFallbackClass);

        return sourceExtractor != null ? sourceExtractor.getSourceLine(fallbackInstructionLineNumber) : null;
    }

    /**
     * Unlike the instance method, this ignores line numbers and matches only by method name and
     * parameter types.
     */
    public static MethodExpressionRange getMethodDeclarationExpressionFromSourceCode(final ClassLoader classLoader,
                                                                                     final ClassInformation classInfoOfFallbackClass,
                                                                                     final String fallbackMethodName,
                                                                                     final List<Parameter2> fallbackMethodParameters) {
        final JavaSourceParser sourceExtractor;

        sourceExtractor = SourceExtractorHolder.getExtractor().getSourceParser(classLoader, classInfoOfFallbackClass);

        if (sourceExtractor == null) {
            return null;
        }

        return sourceExtractor.findMethodRange(fallbackMethodName, getParametersType(fallbackMethodParameters));
    }

    /**
     * Turns each parameter into a type string that includes generics, keeping parameter order so
     * the list lines up with a declaration's parameters. An empty input gives an empty list,
     * Stream.toList makes the result unmodifiable, and a null input list throws
     * NullPointerException.
     */
    private static List<String> getParametersType(final List<Parameter2> fallbackMethodParameters) {
        return fallbackMethodParameters
            .stream()
            .map(parameter -> ClassUtil.fullTypeWithGenericsToString(parameter.getType(), parameter.getGenericType()))
            .toList();
    }

}
