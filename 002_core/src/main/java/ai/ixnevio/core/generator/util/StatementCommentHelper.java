/*
 * Builds the comment text that marks the Arrange, Act and Assert sections of a generated test,
 * plus import descriptors, and produces a to-do comment when a private inner class is involved.
 * The instance methods inspect types through the class loader. The static methods change the
 * comment of the first statement in a list in place.
 */
package ai.ixnevio.core.generator.util;

import static ai.ixnevio.core.common.util.ClassUtil.extractGenericsClasses;
import static ai.ixnevio.core.generator.util.ToDoComment.PRIVATE_INNER_CLASS_COMMENT;
import static ai.ixnevio.core.generator.util.ToDoComment.addToDoComment;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;

import java.util.List;

public class StatementCommentHelper {

  /**
   * Class loader given to every ClassUtil this helper creates, so private-inner-class checks load
   * types through it.
   */
  private final ClassLoader classLoader;

  public StatementCommentHelper(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * For array types all brackets are stripped, so "int[][]" becomes "int". Required is then false
   * for basic types and true for any other class type.
   */
  public ImportStateData createTypeBean(String type, boolean staticFlag,
                                        String staticFunName){
    ImportStateData bean = new ImportStateData(type, staticFlag, staticFunName);
    if(type != null) {
      if (TypeUtil.isArray(type)) {
        bean.setClassType(type.replace("[", "").replace("]",""));
      }
      bean.setRequired(!TypeUtil.isBasicType(bean.getClassType()));
    }
    return bean;
  }

  public String addPrivateInnerClassComment(String className,
                                            String declaredGeneric, PathOutputData pathOutputData) {
    String commentArg = null;
    // Checks the class and every class named in its generic declaration. A to-do comment is
    // produced only if any of them is a private inner class; otherwise null is returned.
    if (new ClassUtil(classLoader).anyPrivateInnerClass(className,
        extractGenericsClasses(declaredGeneric))) {
      commentArg = addToDoComment(PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
    }
    return commentArg;
  }

  public String addPrivateInnerClassCommentForParams(List<ParameterExercised> parameters) {
    ClassUtil classUtil = new ClassUtil(classLoader);
    String commentArg = null;
    // True if any parameter value's type is a private inner class. The to-do comment is then added
    // with no path data.
    if (parameters.stream().anyMatch(exercised -> classUtil.isPrivateInnerClass(exercised.getValue().getValueType()))) {
      commentArg = addToDoComment(PRIVATE_INNER_CLASS_COMMENT, null);
    }
    return commentArg;
  }

  public static void addAssertComment(List<Statement2> exerciseStatements) {
    // An empty list is left unchanged. The header goes in front of the first statement's comment,
    // and any existing comment is kept on the next line.
    if (!exerciseStatements.isEmpty()) {
      StringBuilder commentBuilder = new StringBuilder();
      commentBuilder.append("\n        ").append("//").append("Assert statement(s)");
      String comment = exerciseStatements.get(0).getComment();
      if (comment != null) {
        commentBuilder.append("\n        ");
        commentBuilder.append(comment);
      }
      exerciseStatements.get(0).setComment(commentBuilder.toString());
    }
  }

  public String buildActComment(MethodLevelGenerationData methodLevelGenerationData, PathOutputData pathOutputData) {
    StringBuilder commentBuilder = new StringBuilder();
    commentBuilder.append("\n        ").append("//").append("Act Statement(s)");
    // The to-do line follows the header only when the method's return type or generic return type
    // involves a private inner class.
    String commentArg = addPrivateInnerClassComment(methodLevelGenerationData.getMethod().getInfo().getReturnType(),
        methodLevelGenerationData.getMethod().getInfo().getGenericReturnType(), pathOutputData);
    if (commentArg != null) {
      commentBuilder.append("\n        ").append(commentArg);
    }
    return commentBuilder.toString();
  }

  public static void addArrangeComment(List<Statement2> arrangeStatements) {
    StringBuilder commentBuilder = new StringBuilder();
    if (!arrangeStatements.isEmpty()) {
      // Unlike the assert header, this header has no leading line break.
      commentBuilder.append("//").append("Arrange Statement(s)");
      String comment = arrangeStatements.get(0).getComment();
      // An existing comment is kept below the header unless it already contains the Act header, in
      // which case it is replaced.
      if (comment != null && !comment.contains("Act Statement(s)")) {
        commentBuilder.append("\n        ").append(comment);
      }
      arrangeStatements.get(0).setComment(commentBuilder.toString());
    }
  }
}
