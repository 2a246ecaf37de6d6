/*
 * Immutable record carrying method signatures paired with path names, source and test file code,
 * method names to comment, a formatter and a package-qualified class name.
 */
package ai.ixnevio.core.facade.vo;

import ai.ixnevio.core.facade.Formatter;

import java.util.List;

public record CompilationErrorContext(List<MethodSignatureAndPathName> methodSignatureAndPathNameList,
                                      String sourceCode,
                                      List<String> methodsToComment,
                                      Formatter formatter,
                                      String classNameWithPackage,
                                      String testFileSourceCode) {
}
