/*
 * Helpers for matching a parsed method call against a recorded exercised method, and for shaping
 * return values. matchingMethods checks the name first, then the type of each parameter position
 * through compareMethodParameters, then the argument contents through compareContent. compareType
 * is the shared type test, and it lets a "?" wildcard stand for java.lang.Object.
 * handleForThenThrow and createVoidValue build or adjust Value objects used as return values.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DependencyExtractorsUtil {

  /**
   * Null matches only null. Otherwise "?" against "java.lang.Object" in either order counts as
   * equal, and everything else needs exact string equality: ("?", "java.lang.Object") is true,
   * ("?", "?") is true, ("?", "java.lang.String") is false.
   */
  public static boolean compareType(String type1, String type2) {
    if (type1 == null && type2 == null) return true;
    if (type1 == null || type2 == null) {
      return false;
    }
    if ("?".equals(type1) && "java.lang.Object".equals(type2)
        || "?".equals(type2) && "java.lang.Object".equals(type1)) {
      return true;
    }
    return Objects.equals(type1, type2);
  }

  /**
   * Returns false for any null input or differing names. The type check runs before the content
   * check, and the content check relies on it having already confirmed that both lists have the
   * same length.
   */
  public static boolean matchingMethods(
      MethodCallInfo methodCallInfo, MethodExercised methodExercised) {
    if (methodExercised == null || methodCallInfo == null) {
      return false;
    }
    if (!Objects.equals(methodCallInfo.getName(), methodExercised.getName())) {
      return false;
    }
    List<ParameterInfo> methodParameters = methodCallInfo.getParameters();
    List<MethodParameterExercised> methodParameterExercisedList = methodExercised.getParameters();

    // Compare method parameters (type and generic type)
    if (!compareMethodParameters(methodParameterExercisedList, methodParameters)) return false;

    // Compare method arguments
    return compareContent(methodParameterExercisedList, methodParameters);
  }

  /**
   * Walks both lists by index, comparing the value type and then the generic value type with
   * compareType; a parameter info with no value fails the match instead of being skipped.
   */
  public static boolean compareMethodParameters(
      List<MethodParameterExercised> paramList1, List<ParameterInfo> paramList2) {
    if (paramList1.size() != paramList2.size()) {
      return false; // Number of parameters differ
    }
    // Compare each parameter (type and generic type)
    for (int i = 0; i < paramList1.size(); i++) {
      MethodParameterExercised methodParameter1 = paramList1.get(i);
      ParameterInfo parameterInfo = paramList2.get(i);
      String type1 = methodParameter1.getValue().getValueType();
      if (parameterInfo.getValue() == null) {
        return false; // Value is null
      }
      String type2 = parameterInfo.getValue().getValueType();

      if (!compareType(type1, type2)) {
        return false; // Types differ
      }

      String genericType1 = methodParameter1.getValue().getGenericValueType();
      String genericType2 = parameterInfo.getValue().getGenericValueType();

      if (!compareType(genericType1, genericType2)) {
        return false; // Generic Types differ
      }
    }
    return true; // All parameters match
  }

  /**
   * Indexes parameterInfoList with the exercised list's indices, so it may only run after
   * compareMethodParameters has confirmed equal sizes. Each side prefers its content and falls
   * back to its suggested content, and two nulls compare as equal.
   */
  private static boolean compareContent(
      List<MethodParameterExercised> methodParameterExercisedList,
      List<ParameterInfo> parameterInfoList) {
    for (int i = 0; i < methodParameterExercisedList.size(); i++) {
      ParameterInfo paramInfo = parameterInfoList.get(i);
      MethodParameterExercised paramExercised = methodParameterExercisedList.get(i);

      Value paramValue1 = paramInfo.getValue();
      Value paramValue2 = paramExercised.getValue();

      Content content1 =
          paramValue1.getContent() != null
              ? paramValue1.getContent()
              : paramValue1.getSuggestedContent();
      Content content2 =
          paramValue2.getContent() != null
              ? paramValue2.getContent()
              : paramValue2.getSuggestedContent();
      if (!Objects.equals(content1, content2)) {
        return false;
      }
    }
    return true;
  }

  /*
        Marks the elements of a Throwable array as exceptions; a single element replaces the array
  */
  public static Value handleForThenThrow(Value returnValueForProgram) {
    IxnevioType ixnevioType = returnValueForProgram.getIxnevioType();
    // Only an ARRAY value whose content is ArrayContent and whose value type is exactly
    // "java.lang.Throwable[]" is changed; every other value is returned as given.
    if (ixnevioType == IxnevioType.ARRAY && returnValueForProgram.getContent() instanceof ArrayContent arrayContent) {
      if(Objects.equals(returnValueForProgram.getValueType(), "java.lang.Throwable[]")) {
        // Each element is retyped in place, so an element that replaces the array below already
        // carries the EXCEPTION type.
        for (Map.Entry<Integer, Value> arrayValues : arrayContent.getValues().entrySet()) {
          arrayValues.getValue().setIxnevioType(IxnevioType.EXCEPTION);
        }
        if (arrayContent.getValues().size() == 1) {
          returnValueForProgram = arrayContent.getValues().get(0);
        }
      }
    }

    return returnValueForProgram;
  }

  /**
   * Builds a fresh VOID value whose value type and uuid are both "void".
   */
  public static Value createVoidValue() {
    return Value.builder().ixnevioType(IxnevioType.VOID).valueType("void").uuid("void").build();
  }
}
