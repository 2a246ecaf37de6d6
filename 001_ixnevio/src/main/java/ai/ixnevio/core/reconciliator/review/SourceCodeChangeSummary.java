/*
 * Holds one entry of a change review: a test path name, its change kind, its branch conditions,
 * and the name and parameter signature of the method that owns it.
 */
package ai.ixnevio.core.reconciliator.review;

import ai.ixnevio.core.parser.model.BranchExpression;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class SourceCodeChangeSummary {
    private String methodName;
    private String testName;
    private SourceCodeChangeSummaryType scrType;
    private String signature;
    private List<BranchExpression> branches;
}
