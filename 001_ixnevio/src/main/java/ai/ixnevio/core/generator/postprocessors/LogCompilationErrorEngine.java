/*
 * Logs the compilation issue of each given context in turn through a new
 * LogCompilationIssueAction.
 */
package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.core.facade.vo.CompilationErrorContext;
import ai.ixnevio.core.generator.postprocessors.action.LogCompilationIssueAction;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Engine to log compilation errors causing test failure.
 */
@Slf4j
public class LogCompilationErrorEngine {

    public void logCompilationFailure(List<CompilationErrorContext> compilationErrorContexts) {
        for(CompilationErrorContext context : compilationErrorContexts) {
            try {
                new LogCompilationIssueAction().log(context);
            } catch (Exception e) {
                // The catch is per context, so one failing context does not stop the rest; only
                // the exception message is logged, without the stack trace.
                log.error("Failed to log compilation issue: {}", e.getMessage());
            }
        }
    }
}
