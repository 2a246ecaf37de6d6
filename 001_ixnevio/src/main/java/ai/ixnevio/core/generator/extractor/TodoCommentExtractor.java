package ai.ixnevio.core.generator.extractor;

import ai.ixnevio.core.generator.beans.TodoCommentForNotUnitTestable;

import java.util.ArrayList;
import java.util.List;

public class TodoCommentExtractor {
    private final TodoCommentForNotUnitTestable todoCommentForNotUnitTestable;
    private final boolean addCommentProblemNotSolved;
    private final boolean isCodeless;

    public TodoCommentExtractor(TodoCommentForNotUnitTestable todoCommentForNotUnitTestable, boolean addCommentProblemNotSolved, boolean isCodeless) {
        this.todoCommentForNotUnitTestable = todoCommentForNotUnitTestable;
        this.addCommentProblemNotSolved = addCommentProblemNotSolved;
        this.isCodeless = isCodeless;
    }

    /**
     * True when the caller flagged an unsolved problem or supplied a not-unit-testable record;
     * either alone is enough.
     */
    public boolean hasTodo(){
        return addCommentProblemNotSolved || todoCommentForNotUnitTestable != null;
    }

    public String extractHeaderComment(){
        String helpNeeded = "TODO: Help needed!";

        // The not-unit-testable record takes priority, so its header is returned even when
        // addCommentProblemNotSolved is also set. Without a record, the header asks for manual
        // parameter adjustment.
        if (todoCommentForNotUnitTestable != null) {
            helpNeeded += " This method is not unit testable!";
            return  helpNeeded;
        }

        helpNeeded += " Please adjust the input/test parameter values manually to satisfy the requirements of the given test scenario.";

        return helpNeeded;
    }

    public List<String> extractCommentLines(){
        List<String> commentLines = new ArrayList<>();
        // With neither flag nor record, this returns an empty list. With only the flag set, the
        // list holds just the success line, or nothing when codeless.
        if (addCommentProblemNotSolved || todoCommentForNotUnitTestable != null) {
            if (todoCommentForNotUnitTestable != null) {
                commentLines.add(todoCommentForNotUnitTestable.getReason());
                commentLines.add("Suggestions:");
                commentLines.add(todoCommentForNotUnitTestable.getSuggestion());
                // The extra "or adjust" line only reads correctly after the suggestion line, which
                // is why it is added straight after it.
                if (todoCommentForNotUnitTestable.isAddSuggestionOfAdjustmentOfInputParameters()) {
                    commentLines.add("or adjust the input/test parameter values manually to satisfy the requirements of the given test scenario.");
                }
            }

            // Codeless tests get no line claiming that test code was generated.
            if (!isCodeless) {
                commentLines.add("The test code, including the assertion statements, has been successfully generated.");
            }
        }

        return commentLines;
    }
}
