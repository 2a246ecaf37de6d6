/*
 * Common parent of the JUnit 4 and JUnit 5 renderers that adds one assert-time import rule before
 * handing off to a subclass hook.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;

public abstract class OnlyJunitTestRenderer extends TestRenderer {
    @Override
    public String renderAssertStatement(StateData data) {
        // When the verified dependency's path is mapped to true in
        // needsRealCallByPathIdentifierMap, a static import of Mockito.atLeast is added first; the
        // assert text itself always comes from the subclass.
        if (data instanceof VerifiedDependencyStateData stateData &&
                outputData.getNeedsRealCallByPathIdentifierMap().containsKey(stateData.getPathIdentifier()) &&
                outputData.getNeedsRealCallByPathIdentifierMap().get(stateData.getPathIdentifier())) {
            ImportUtil.addStaticImportStatement("org.mockito.Mockito", "atLeast", outputData);
        }
        return renderSpecificAssertStatementForJunitRenderer(data);
    }

    protected abstract String renderSpecificAssertStatementForJunitRenderer(StateData data);

    protected OnlyJunitTestRenderer(String testClassName, TestTemplate template, TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        super(testClassName, template, testLibraryVersion, outputData);
    }
}
