/*
 * Wraps the ordered list of change entries; the list starts empty so the handler can append to it
 * without a null check.
 */
package ai.ixnevio.core.reconciliator.review;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SourceCodeChangeSummaryResponse {
    private List<SourceCodeChangeSummary> sourceCodeReviewList;
    public SourceCodeChangeSummaryResponse(){
        sourceCodeReviewList = new ArrayList<>();
    }
}
