/*
 * Renders TestNG tests by reusing the JUnit-oriented renderer base and swapping in TestNG
 * annotations for the test, before-method and after-method hooks. setupAnnotationsForMethod holds
 * the TestNG-specific logic. Each generated test method gets an @Test annotation with a fixed
 * timeout. It also gets expectedExceptions when the output data maps that method's path identifier
 * to an exception.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class TestNgTestRenderer extends OnlyJunitTestRenderer {

	static final String TEST_ANNOTATION_PATH = "org.testng.annotations.Test";

	public TestNgTestRenderer(final String testClassName, final TestTemplate template, final TestLibraryVersion testLibraryVersion, final TestOutputData outputData) {
		super(testClassName, template, testLibraryVersion, outputData);
	}

	@Override
	public void createBeforeEachMethod(final TestOutputData outputData) {
		RenderUtil.renderBeforeEachForJunit5(this, outputData, "org.testng.annotations.BeforeMethod");
	}

	@Override
	public void createAfterEachMethod(final TestOutputData outputData) {
		RenderUtil.renderAfterEachForTestNg(this, outputData, "org.testng.annotations.AfterMethod");
	}

	@Override
	public void setupAnnotationsForMethod(final MethodDeclaration method, final PathInputLevelGenerationData data) {
		// The annotation name is shortened against the output data's imports. The import is added
		// right after, so the short name resolves in the generated file.
		final NormalAnnotationExpr testAnnotation = method.addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(this.getTestAnnotation(), outputData));
		ImportUtil.addImportToCompilationUnit(this.getTestAnnotation(), outputData);

		// The emptiness check skips the lookup when no path throws. A path with no entry gets no
		// expectedExceptions pair, so its test must finish without throwing.
		if (!outputData.getTestngExceptionsThrownByPath().isEmpty()) {
			if (outputData.getTestngExceptionsThrownByPath().containsKey(data.getPathIdentifier())) {
				testAnnotation.addPair("expectedExceptions", outputData.getTestngExceptionsThrownByPath().get(data.getPathIdentifier()));
			}
		}
		// Every TestNG test gets the same timeOut value, so a generated path that hangs fails
		// instead of blocking the suite.
		testAnnotation.addPair("timeOut", RenderUtil.TIMEOUT_5S_IN_MILIS);

	}

	@Override
	protected String renderSpecificAssertStatementForJunitRenderer(final StateData stateData){
		// Unlike the Spring renderer, this passes its output data to the shared assertion helper.
		return RenderUtil.renderAssertForJunit5AndSpringWebMvcAndTestNg(stateData,this, outputData);
	}

	@Override
	public String getTestAnnotation() {
		return TEST_ANNOTATION_PATH;
	}
}
