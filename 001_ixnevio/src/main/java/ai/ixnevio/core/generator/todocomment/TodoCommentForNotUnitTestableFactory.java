package ai.ixnevio.core.generator.todocomment;

import ai.ixnevio.core.extractor.input.parameter.PathFailureReason;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.TodoCommentForNotUnitTestable;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.google.inject.Singleton;

@Singleton
public class TodoCommentForNotUnitTestableFactory {

    public static final String MSG_SUGGESTION_FOR_VARIABLES_CAN_NOT_BE_ISOLATED =
            "You can pass them as constructor arguments or create a setter for them (avoid new operator)";

    public TodoCommentForNotUnitTestable create(final PathInputParameters pathInputParameters) {
        final PathFailureReason failureReason = pathInputParameters.getFailureReason();

        if (failureReason != null) {
            // The harmful-call check runs first, so a reason that passes both checks gets the
            // harmful-call message.
            if (ExpressionCreatorFailureReasons.isReasonPotentialHarmFullSystemCall(failureReason.getReason())) {
                return createForHarmfulCalls(failureReason);
            } else if (ExpressionCreatorFailureReasons.isReasonFromNotUnitTestableCode(failureReason.getReason())) {
                return createForReasonFromNotUnitTestableCode(failureReason);
            }
        }

        return null;
    }

    private TodoCommentForNotUnitTestable createForReasonFromNotUnitTestableCode(final PathFailureReason failureReason) {
        // The flag is true here and false in the harmful-call branch; the suggestion is the shared
        // public constant.
        return new TodoCommentForNotUnitTestable(failureReason.getDetails(), MSG_SUGGESTION_FOR_VARIABLES_CAN_NOT_BE_ISOLATED, true);
    }

    private TodoCommentForNotUnitTestable createForHarmfulCalls(final PathFailureReason failureReason) {
        return new TodoCommentForNotUnitTestable(failureReason.getDetails(),
                "This method should be avoided from unit testing. This can be covered during integration testing.", false);
    }

}
