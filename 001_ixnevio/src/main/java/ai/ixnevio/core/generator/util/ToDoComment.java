package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.PathOutputData;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ToDoComment {
	
	
	PRIVATE_CONSTRUCTOR_TODO_COMMENT(
	        "//TODO: Make this constructor public.", true, true),
	
	/**
	 * The %s is filled only through the addToDoComment overload that takes a class name.
	 */
	PRIVATE_METHOD_TODO_COMMENT(
	        "//TODO: Please change the modifier of %s from private to default to isolate the test case scenario",
	        true, true),
	
    COLLECTION_EQUALS_METHOD_TODO_COMMENT(
            "//TODO: Please implement equals method in Collection for verification to succeed or you need to adjust respective assertion statements",
            false, false),
    
    EQUALS_METHOD_TODO_COMMENT(
            "//TODO: Please implement equals method in %s for verification of the entire object or you need to adjust respective assertion statements",
            false, false),
    
    
    READ_METHOD_NOT_PUBLIC_TODO_COMMENT(
            "//TODO: read method( {} ) of your function has limited access, please modify to public access and regenerate test",
            false, false),
    
    
    REAL_METHOD_TODO_COMMENT(
    	    "//TODO: Needs initialization with real value",
    	    true, false),
    REAL_RETURN_TODO_COMMENT(
    	    "//TODO: Needs to return real value",
    	     true, false),

	PRIVATE_INNER_CLASS_COMMENT(
            "//TODO: Please change the modifier of the below class from private to public to isolate the test case scenario.",
            true,true),
	RETURNED_ENTITY_HAS_NO_GETTER_TODO_COMMENT(
	        "//TODO: Please check the entity being returned that does not have any getter.",
	        false, false),
	ONLY_JSON_SUPPORT_TODO_COMMENT(
            "//TODO: IxnevioAI plugin only supports test generation for methods that consumes and produces JSON.",
            false, true),
	UNDEFINED_ENUM_IN_ENUMMAP_OR_ENUMSET(
            "//TODO: Please specify concrete enum in EnumMap or EnumSet",
            false, true)
	;

	/**
	 * The text returned to callers, which can hold a single %s placeholder for a class name.
	 */
	private final String content;
    /**
     * When true, addToDoComment flags the path's assert statements for commenting and stores the
     * constant's name as the failure reason.
     */
    private final boolean isTestDisabled;
    /**
     * When true, addToDoComment flags the entire generated test for commenting.
     */
    private final boolean commentGeneratedTest;
    
    /**
     * With null data the flags have no effect and only the raw text is returned. Any %s
     * placeholder in it stays unfilled.
     */
    public static String addToDoComment(ToDoComment toDoComment, PathOutputData data) {
        if (data != null) {
            if (toDoComment.isTestDisabled()) {
                data.setToDoCommentOnAssertStatements(true);
                data.setToDoCommentOnAssertStatementsFailureReason(toDoComment.name());
            }
            if (toDoComment.isCommentGeneratedTest()) {
                data.setCommentGeneratedTest(true);
            }
        }
        return toDoComment.getContent();
    }

    /**
     * Applies the same flag handling, then formats the text with the name returned by
     * ClassUtil.extractClassName. Texts without %s come back unchanged, because String.format
     * ignores surplus arguments.
     */
    public static String addToDoComment(ToDoComment toDoComment, String className,
            PathOutputData data) {
        if (data != null) {
            if (toDoComment.isTestDisabled()) {
                data.setToDoCommentOnAssertStatements(true);
                data.setToDoCommentOnAssertStatementsFailureReason(toDoComment.name());
            }
            if (toDoComment.isCommentGeneratedTest()) {
                data.setCommentGeneratedTest(true);
            }
        }
        return String.format(toDoComment.getContent(), ClassUtil.extractClassName(className));
    }

}
