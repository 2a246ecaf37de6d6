package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StatementUtil {

    public static ImportStateData processFieldToMockForImportStatement(String classType, boolean isStatic, String staticFunctionName) {
        ImportStateData importStateData = new ImportStateData(classType, isStatic, staticFunctionName);
        if (classType != null) {
            if (TypeUtil.isArray(classType)) {
                // Array brackets are stripped so the element type is imported, e.g. "Foo[][]"
                // becomes "Foo".
                importStateData.setClassType(classType.replace("[", "").replace("]", ""));
            }

            // Basic types are marked not required; a null class type keeps whatever the
            // constructor set.
            importStateData.setRequired(!TypeUtil.isBasicType(importStateData.getClassType()));
        }

        return importStateData;
    }

    public static String getCommentOrNullIfAnyPrivateInnerClass(
            final String classType,
            final String generics,
            final PathOutputData pathOutputData) {
        String comment = null;

        // The class type and every generic class extracted from generics are checked together.
        if (ClassUtil.anyPrivateInnerClass(classType, ClassUtil.extractGenericsClasses(generics))) {
            comment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
        }

        return comment;
    }

    public static String getCommentOrNullIfAnyPrivateInnerClass(
            final List<MethodParameterExercised> parameterExercisedList,
            final PathOutputData pathOutputData) {
        String comment = null;

        // Each exercised parameter must have a non-null value for its value type to be read.
        if (parameterExercisedList.stream().anyMatch(p -> ClassUtil.isPrivateInnerClass(p.getValue().getValueType()))) {
            comment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
        }

        return comment;
    }

    /**
     * The assert header goes on the first statement only; an empty list is left unchanged.
     */
    public static void addAssertComment(final List<TestStatement> allAssertStatements) {
        if (!allAssertStatements.isEmpty()) {
            StringBuilder comments = new StringBuilder();
            comments.append("\n        ").append("//").append("Assert statement(s)");
            final String assertComment = allAssertStatements.get(0).getComment();

            if (assertComment != null) {
                comments.append("\n        ").append(assertComment);
            }

            allAssertStatements.get(0).setComment(comments.toString());
        }
    }

    /**
     * Unlike the other header helpers, the act header is returned rather than attached to a
     * statement.
     */
    public static String getActComment(final MethodLevelGenerationData data, final PathOutputData pathOutputData) {
        StringBuilder comment = new StringBuilder();
        comment.append("\n        ").append("//").append("Act Statement(s)");

        final String innerClassComment =
                StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(data.getReturnType(), data.getGenericReturnType(), pathOutputData);

        if (innerClassComment != null) {
            comment.append("\n        ").append(innerClassComment);
        }

        return comment.toString();
    }

    public static void addArrangeComment(final List<TestStatement> actStatements) {
        StringBuilder comments = new StringBuilder();

        if (!actStatements.isEmpty()) {
            comments.append("//Arrange Statement(s)");
            final String comment = actStatements.get(0).getComment();

            // An existing comment containing the act header is dropped, so the act header from
            // getActComment is not repeated under the arrange header.
            if (comment != null && !comment.contains("Act Statement(s)")) {
                comments.append("\n        ").append(comment);
            }

            actStatements.get(0).setComment(comments.toString());
        }
    }
}
