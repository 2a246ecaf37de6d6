package ai.ixnevio.core.generator.util;

import static java.util.Objects.nonNull;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.PathOutputData;

public enum ToDoComment {

    PRIVATE_CONSTRUCTOR_TODO_COMMENT("//TODO: Make this constructor public.", true, true),
    PRIVATE_METHOD_TODO_COMMENT(
            "//TODO: Please change the modifier of %s from private to default to isolate the test case scenario",
            true, true),
    COLLECTION_EQUALS_METHOD_TODO_COMMENT(
            "//TODO: Please implement equals method in Collection for verification to succeed or you need to adjust respective assertion statements",
            false, false),
    EQUALS_METHOD_TODO_COMMENT(
            "//TODO: Please implement equals method in %s for verification to succeed or you need to adjust respective assertion statements",
            true, false),
    READ_METHOD_NOT_PUBLIC_TODO_COMMENT(
            "//TODO: read method( {} ) of your function has limited access, please modify to public access and regenerate test",
            false, false),
    REAL_METHOD_TODO_COMMENT("//TODO: Needs initialization with real value", true, false),
    PRIVATE_INNER_CLASS_COMMENT(
            "//TODO: Please change the modifier of the below class from private to public to isolate the test case scenario.",
            true, true),
    RETURNED_ENTITY_HAS_NO_GETTER_TODO_COMMENT(
            "//TODO: Please check the entity being returned that does not have any getter.", false, false),
    ONLY_JSON_SUPPORT_TODO_COMMENT(
            "//TODO: IxnevioAI plugin only supports test generation for methods that consumes and produces JSON.", false,
            false),
    ;

    /**
     * A %s in the text is filled only by the overload that takes a value; the other overload
     * returns the content as is.
     */
    private final String content;
    private final boolean isTestDisabled;
    private final boolean commentGeneratedTest;

    /**
     * With a null pathOutputData no flag is set, but the text is still returned. These methods
     * only ever set flags to true and never clear them.
     */
    public static String addToDoComment(ToDoComment toDoComment, PathOutputData pathOutputData) {
        if (nonNull(pathOutputData)) {
            if (toDoComment.isTestDisabled) {
                pathOutputData.setToDoCommentOnAssertStatements(true);
            }
            if (toDoComment.commentGeneratedTest) {
                pathOutputData.setCommentGeneratedTest(true);
            }
        }
        return toDoComment.content;
    }

    public static String addToDoComment(ToDoComment toDoComment, String value, PathOutputData pathOutputData) {
        if (nonNull(pathOutputData)) {
            if (toDoComment.isTestDisabled) {
                pathOutputData.setToDoCommentOnAssertStatements(true);
            }
            if (toDoComment.commentGeneratedTest) {
                pathOutputData.setCommentGeneratedTest(true);
            }
        }
        // Fills the %s placeholder with the name that ClassUtil.extractClassName derives from
        // value. String.format ignores the extra argument, so a text without a placeholder comes
        // back unchanged.
        return String.format(toDoComment.content, ClassUtil.extractClassName(value));
    }

    /**
     * For example, PRIVATE_CONSTRUCTOR_TODO_COMMENT sets both flags, while
     * EQUALS_METHOD_TODO_COMMENT sets only the assert statement flag.
     */
    ToDoComment(String content, boolean isTestDisabled, boolean commentGeneratedTest) {

        this.content = content;
        this.isTestDisabled = isTestDisabled;
        this.commentGeneratedTest = commentGeneratedTest;
    }
}
