/*
 * Adds the unit-test library's "disabled" annotation to each failed test method not yet carrying
 * it, and adds that annotation's import. The annotation's class name comes from a TestTemplate
 * chosen by the library template and by whether the class under test is a controller. When at
 * least one method changed and the project allows sending code to the backend, the saved source
 * and the modified test class are each RSA-encrypted and logged.
 */
package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.core.common.encryption.RsaEncryption;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.template.factory.TestTemplateFactory;
import ai.ixnevio.core.llm.util.LLMUtil;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.util.TestTypeUtil;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class for disabling failed test cases.
 */
@Slf4j
public class DisableFailedTestCasesHandler implements PostProcessingHandler {


    /**
     * Disables the failed test cases in the given compilation unit.
     *
     * @param compilationUnit The compilation unit that contains the test cases.
     * @param failedTestNames  The list of failed test cases to be disabled.
     * @param template The template of the Unit test library in use.
     * @param canonicalClassName Fully qualified class name
     */

    public void handle(String sourceCodePath, CompilationUnit compilationUnit, List<String> failedTestNames,
                       UnitTestLibraryTemplate template, String canonicalClassName) {
        // A null or empty list returns before anything is loaded or logged.
        if (CollectionUtils.isEmpty(failedTestNames)) {
            return;
        }

        // Only direct members of the type declaration are scanned, so methods inside nested types
        // are never disabled.
        var methods = ReconciliatorUtil.getTypeDeclaration(compilationUnit).getMembers();
        TestTemplate testTemplate =
            new TestTemplateFactory().create(template, TestTypeUtil.isController(canonicalClassName));
        var disabledAnnotationImport = testTemplate.disabledAnnotation();
        var disabledAnnotationImportSplit = disabledAnnotationImport.split("\\.");
        // The annotation's simple name is the last dot-separated segment of the fully qualified
        // name, e.g. "a.b.Disabled" gives "Disabled"; it is used both to check whether the
        // annotation is already present and as the name written into the code.
        var annotation = disabledAnnotationImportSplit[disabledAnnotationImportSplit.length - 1];
        var methodDisabled = new AtomicBoolean(false);

        methods.forEach(method -> {
            if (method instanceof MethodDeclaration methodDeclaration) {
                var methodName = methodDeclaration.getName().getIdentifier();
                // Skipping methods that already carry the annotation means running the handler
                // twice on the same unit adds no duplicate annotation.
                if (failedTestNames.contains(methodName) && !methodDeclaration.isAnnotationPresent(annotation)) {

                    // Add the disabled annotation to the method
                    NormalAnnotationExpr annotationExpr =
                        new NormalAnnotationExpr(StaticJavaParser.parseName(annotation), new NodeList<>());

                    // Add the necessary imports
                    compilationUnit.addImport(disabledAnnotationImport);
                    // addFirst puts the new annotation before any existing ones on the method.
                    method.getAnnotations().addFirst(annotationExpr);
                    // Records that at least one method changed; later matches leave it true.
                    methodDisabled.compareAndSet(false, true);
                }
            }
        });
        final String projectId = ExecutionContextHolder.get().getProjectId();
        // Logging happens only when both the project check passes and a method was disabled in
        // this call.
        if (LLMUtil.canSendCodeToBackend(projectId) && methodDisabled.get()) {
            String sourceCode = ReconciliatorUtil.loadSavedTestFile(sourceCodePath).toString();
            encryptAndLogCode(canonicalClassName, sourceCode, compilationUnit.toString());
        }

    }

    /**
     * Each of the two sources is skipped when it is null or when encryption returns null, so one
     * may be logged without the other.
     */
    private void encryptAndLogCode(String classNameWithPackage, String sourceCode, String testFileSourceCode) {
        RsaEncryption rsaEncryption = RsaEncryption.getInstance();
        if (sourceCode != null) {
            String encryptedSourceCode = rsaEncryption.encrypt(sourceCode);
            if (encryptedSourceCode != null) {
                log.info("Found disabled test for class of class {}: {}", classNameWithPackage, encryptedSourceCode);
            }
        }
        if (testFileSourceCode != null) {
            String encryptedTestCode = rsaEncryption.encrypt(testFileSourceCode);
            if (encryptedTestCode != null) {
                log.info("Found disabled test for class of class {}Test: {}", classNameWithPackage,
                    encryptedTestCode);
            }
        }
    }

}
