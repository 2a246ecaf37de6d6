/*
 * JUnit 4 version of the JUnit renderer. It supplies the org.junit.Test annotation and uses
 * RenderUtil for JUnit 4 asserts and before/after-each methods. Expected exceptions become @Rule
 * fields rather than inline statements.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.ExceptionThrownStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;

import lombok.EqualsAndHashCode;

import org.assertj.core.util.Strings;

/**
 * The type Junit 4 test renderer.
 */
@EqualsAndHashCode(callSuper = false)
public class Junit4TestRenderer extends OnlyJunitTestRenderer {


    public Junit4TestRenderer(String testClassName, TestTemplate template, TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        super(testClassName, template, testLibraryVersion, outputData);
    }

    @Override
    protected String renderSpecificAssertStatementForJunitRenderer(StateData data) {
        return RenderUtil.renderAssertForJunit4AndSpringWebMvc(data, this, outputData);
    }

    @Override
    public String renderExceptionThrownStatement(StateData data) {
        // For ExceptionThrownStateData it adds a public field of the exception class, initialised
        // by calling the named method on that class. For example, type ExpectedException, name
        // thrown and function none give ExpectedException thrown = ExpectedException.none(), which
        // is then annotated with the imported Rule. Other data is ignored, and null is always
        // returned because the output lives in the class declaration.
        if (data instanceof ExceptionThrownStateData stateData) {
            String exceptionClass = GeneratorClassUtil.extractClassNameForImport(stateData.getExceptionThrownType(), outputData);
            FieldDeclaration fieldDeclaration = outputData.getClassOrInterfaceDeclaration().addFieldWithInitializer(exceptionClass,
                    stateData.getExceptionName(), new MethodCallExpr(Strings.concat(exceptionClass, ".", stateData.getFunctionName())), Modifier.Keyword.PUBLIC);
            String ruleAnnotation = "org.junit.Rule";
            ImportUtil.addImportToCompilationUnit(ruleAnnotation, outputData);
            fieldDeclaration.addAnnotation(GeneratorClassUtil.extractClassNameForImport(ruleAnnotation, outputData));
        }
        return null;
    }

    @Override
    public void renderFieldStatements() {
        // The timeout rule is rendered before the ordinary field statements, so it comes first
        // among them in the class.
        RenderUtil.renderTimeoutRuleForJunit4(outputData);
        super.renderFieldStatements();
    }

    @Override
    public String getTestAnnotation() {
        return "org.junit.Test";
    }

    @Override
    public void createBeforeEachMethod(TestOutputData outputData) {
        RenderUtil.renderBeforeEachForJunit4(this, outputData);
    }

    @Override
    public void createAfterEachMethod(TestOutputData outputData) {
        RenderUtil.renderAfterEachForJunit4(this, outputData);
    }
}
