/*
 * Decides which parts of a failing test class to log and writes them to the log encrypted. A
 * CompilationErrorSourceCodeParser built from the class source, the method-to-path list, the names
 * to comment and the test source yields the texts to log. Only when that set is non-empty does the
 * handler log the class name with matching method and path pairs in plain text, then each text
 * encrypted separately.
 */
package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.core.common.compilationerror.CompilationErrorSourceCodeParser;
import ai.ixnevio.core.common.encryption.RsaEncryption;
import ai.ixnevio.core.facade.vo.CompilationErrorContext;
import ai.ixnevio.core.facade.vo.MethodSignatureAndPathName;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;

@Slf4j
public class EncryptAndLogCompilationIssueHandler implements PostProcessingHandler {

    public void handle(CompilationErrorContext compilationErrorContext) {

        // methodsToComment is copied into a HashSet before the parser and the path logging use it.
        encryptAndLogFile(compilationErrorContext.sourceCode(), compilationErrorContext.methodSignatureAndPathNameList()
            , new HashSet<>(compilationErrorContext.methodsToComment()), compilationErrorContext.classNameWithPackage(), compilationErrorContext.testFileSourceCode());

    }

    private void encryptAndLogFile(String sourceCode, List<MethodSignatureAndPathName> methodSignatureAndPathNameList, Set<String> methodsToComment, String classNameWithPackage, String testFileSourceCode) {

        CompilationErrorSourceCodeParser compilationErrorSourceCodeParser = new CompilationErrorSourceCodeParser(sourceCode, methodSignatureAndPathNameList, methodsToComment, testFileSourceCode);
        Set<String> logMethods = compilationErrorSourceCodeParser.getMethodsToLog();
        // When the parser returns nothing, neither the plain path summary nor any encrypted entry
        // is logged.
        if(CollectionUtils.isNotEmpty(logMethods)) {
            logPathsToComment(classNameWithPackage, methodSignatureAndPathNameList, methodsToComment);
            logEncryptedMethods(logMethods);
        }
    }

    private void logEncryptedMethods(Set<String> logMethods) {
        RsaEncryption rsaEncryption = RsaEncryption.getInstance();
        logMethods.forEach(s -> {
            // Each entry is encrypted on its own; an entry whose encryption returns null is left
            // out.
            String encrypted = rsaEncryption.encrypt(s);
            if(encrypted != null) {
                log.info("Compilation Issue details: {}", encrypted);
            }
        });
    }

    private void logPathsToComment(String classNameWithPackage, List<MethodSignatureAndPathName> methodSignatureAndPathNameList, Set<String> methodsToComment) {
        StringBuilder sb = new StringBuilder("Compilation Issue : ");
        sb.append("\n").append("className ").append(classNameWithPackage).append("\n");
        // A path listed under several method signatures is written once for each signature it
        // appears under.
        methodSignatureAndPathNameList.forEach(methodSignatureAndPathName -> {
            methodSignatureAndPathName.pathNames().forEach(path -> {
                if (methodsToComment.contains(path)) {
                    sb.append(" method ").append(methodSignatureAndPathName.methodSignature()).append(" path ")
                        .append(path).append("\n");
                }
            });
        });
        log.info(sb.toString());
    }
}
