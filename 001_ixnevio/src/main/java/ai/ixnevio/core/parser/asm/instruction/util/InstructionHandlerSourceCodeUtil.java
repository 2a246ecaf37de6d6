package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.parser.source.ParsedSourceCode;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;
import ai.ixnevio.core.parser.source.SourceCodeExtractorHelper;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Every lookup starts from the parsed source of the class and yields null when none is available,
 * so callers must handle null from every method here.
 */
@UtilityClass
public class InstructionHandlerSourceCodeUtil {

    /**
     * Retrieves the method call expression from the source code based on the provided class information.
     *
     * @param _classInformation The ClassInformation object containing class-related information.
     * @param _line             The line number in the source code where the method call resides.
     * @param _methodCall       The name of the method being called.
     * @param _methodParameters The list of MethodParameter objects representing the method's parameters.
     * @return A MethodExpressionRange object representing the method call, or null if the source code
     * or relevant information is not available.
     */
    public static MethodExpressionRange getMethodCallExpressionFromSourceCode(final ClassInformation _classInformation,
                                                                              final int _line,
                                                                              final String _methodCall,
                                                                              final List<MethodParameter> _methodParameters) {
        final ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(_classInformation);
        if (sourceCode == null) {
            return null;
        }
        // Overloads are told apart by these parameter type strings, which include generic
        // arguments and keep declaration order. A null _methodParameters throws here, while an
        // empty list matches a no-argument call.
        final List<String> parameters = getParametersType(_methodParameters);
        return sourceCode.getMethodCallExpressionBySignature(_line, _methodCall, parameters);
    }

    /**
     * Retrieves the return expression associated with a specific line in the source code.
     *
     * @param _classInformation The Java class information ({@link ClassInformation}) object containing
     *                          class-related information.
     * @param _line             The line number in the source code where the return expression resides.
     * @return The SourceCodeBranchExpressionWithRange object representing the return expression, or null
     * if the source code or relevant information is not available.
     */
    public static SourceCodeBranchExpressionWithRange getReturnExpressionByLineFromSourceCode(final ClassInformation _classInformation,
                                                                                              final int _line) {
        final ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(_classInformation);
        return sourceCode != null ? sourceCode.getReturnExpressionByLine(_line) : null;
    }

    /**
     * Retrieves the source code line corresponding to the specified line number.
     *
     * @param _classInformation The ClassInformation object containing class-related information.
     * @param _line             The line number in the source code to retrieve.
     * @return The source code line as a String, or null if the source code or relevant information is not available.
     */
    public static String getLineFromSourceCode(final ClassInformation _classInformation, final int _line) {
        final ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(_classInformation);
        return sourceCode != null ? sourceCode.getLine(_line) : null;
    }

    /**
     * Retrieves the source code expression associated with the method declaration's signature.
     *
     * @param _classInformation The {@link ClassInformation} object containing class-related information.
     * @param _methodName       The name of the method being declared.
     * @param _methodParameters The list of MethodParameter objects representing the method's parameters.
     * @return The MethodExpressionRange object representing the method declaration expression,
     * or null if the source code or relevant information is not available.
     */
    public static MethodExpressionRange getMethodDeclarationExpressionFromSourceCode(final ClassInformation _classInformation,
                                                                                     final String _methodName, final List<MethodParameter> _methodParameters) {
        final ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(_classInformation);
        // An enum's valueOf(String) is generated by the compiler and has no declaration in the
        // source, so null is returned before any signature search.
        if (sourceCode == null || isValueOfMethodFromEnum(sourceCode, _methodName, _methodParameters)) {
            return null;
        }
        final List<String> parameters = getParametersType(_methodParameters);
        return sourceCode.getMethodDeclarationExpressionBySignature(_methodName, parameters);
    }

    /**
     * Retrieves the source code signature associated with the method declaration's signature.
     *
     * @param _parsedSourceCode The {@link ParsedSourceCode} object containing parsed source code of the class.
     * @param _methodName       The name of the method being declared.
     * @param _methodParameters The list of MethodParameter objects representing the method's parameters.
     * @return The source code signature, or null if the source code is not available.
     */
    public static String getSourceCodeSignatureFromSourceCode(final ParsedSourceCode _parsedSourceCode, final String _methodName,
                                                              final List<MethodParameter> _methodParameters) {
        // Same enum valueOf(String) exclusion as the declaration lookup, applied before parameters
        // are converted.
        if (_parsedSourceCode == null || isValueOfMethodFromEnum(_parsedSourceCode, _methodName, _methodParameters)) {
            return null;
        }
        final List<String> parameters = getParametersType(_methodParameters);
        return _parsedSourceCode.getSourceCodeSignatureFromMethodDeclaration(_methodName, parameters);
    }

    /**
     * Checks whether the method is the implicit valueOf(String) of an enum.
     */
    private static boolean isValueOfMethodFromEnum(final ParsedSourceCode _parsedSourceCode, final String _methodName,
                                                   final List<MethodParameter> _methodParameters) {
        // Matches only a single String parameter. A two-argument valueOf, or valueOf on a non-enum
        // class, goes on to the normal lookup. The enum test uses the parsed class name, not the
        // method's owner.
        return TypeUtil.isEnum(_parsedSourceCode.getClassName()) &&
                "valueOf".equals(_methodName) &&
                _methodParameters.size() == 1 &&
                TypeUtil.isString(_methodParameters.get(0).getType());
    }

    /**
     * Get parameters type with generic type.
     *
     * @param _methodParameters MethodParameter list
     * @return parameters type
     */
    private static List<String> getParametersType(final List<MethodParameter> _methodParameters) {
        // Order follows _methodParameters so each entry lines up with its parameter position.
        // toList() returns an unmodifiable list.
        return _methodParameters.stream()
                .map(mp -> ClassUtil.fullTypeWithGenericsToString(mp.getType(), mp.getGenericType()))
                .toList();
    }
}
