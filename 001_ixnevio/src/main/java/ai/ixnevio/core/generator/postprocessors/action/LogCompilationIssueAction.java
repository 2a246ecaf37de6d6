/*
 * Hands a compilation error context to a private PostProcessingEngine's
 * doEncryptAndLogCompilationIssueHandler, adding no logic of its own.
 */
package ai.ixnevio.core.generator.postprocessors.action;

import ai.ixnevio.core.facade.vo.CompilationErrorContext;
import ai.ixnevio.core.generator.postprocessors.PostProcessingEngine;

public class LogCompilationIssueAction {

    private final PostProcessingEngine engine = new PostProcessingEngine();

    public void log(CompilationErrorContext context) {
        this.engine.doEncryptAndLogCompilationIssueHandler(context);
    }
}
