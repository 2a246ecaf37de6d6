package ai.ixnevio.core.parser.source;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

/**
 * Encapsulates a method signature, supporting signature comparison and generic type handling.
 */
public class MethodSignature {

  private final String name;
  private final List<String> parameters;
  private final String returnType;


  public MethodSignature(final String name, final List<String> parameters, final String returnType) {
    this.name = name;
    this.parameters = parameters;
    this.returnType = returnType;
  }

  /**
   * Gets the name of the method.
   *
   * @return method name
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the list of parameter types.
   *
   * @return parameter types
   */
  public List<String> getParameters() {
    return parameters;
  }

  /**
   * Gets the return type.
   *
   * @return the return type
   */
  public String getReturnType() {
    return returnType;
  }

  /**
   * Builds the method's signature string.
   *
   * @return signature string
   */
  public String getSignature() {
    // Parameters are joined with commas and no spaces, e.g. name "foo", parameters [int, String],
    // return "void" gives "foo(int,String): void".
    return name + "(" + String.join(",", parameters) + "): " + returnType;
  }


  /**
   * Compares this method signature with another one, considering exact and generic matches.
   *
   * @return {@code true} if they match
   */
  public boolean matchesSignature(final String expectedMethodName, final List<String> expectedParameters) {
    return name.equals(expectedMethodName)
        && (parameters.equals(expectedParameters) || matchesParameters(expectedParameters));
  }

  private boolean matchesParameters(List<String> expectedParameters) {
    // Different arity never matches, and this also keeps the indexed lookups below in range.
    if (expectedParameters.size() != parameters.size()) {
      return false;
    }
    // The AtomicBoolean is a mutable holder for the lambda; once a position fails, the && keeps
    // the result false for the rest.
    AtomicBoolean isMatching = new AtomicBoolean(true);
    IntStream.range(0, expectedParameters.size())
        .forEach(
            i -> isMatching.set(
                (isMatching.get()
                    && matchesType(expectedParameters.get(i), parameters.get(i), isMatching.get())))
        );
    return isMatching.get();
  }

  /**
   * Compares two parameter types, substituting generics with {@code Object} when necessary.
   *
   * @return whether the types match
   */
  private boolean matchesType(final String expectedParameter, final String methodParameter,
      boolean isMatching) {
    // A null on either side leaves the running result unchanged, so a null type matches anything.
    if (expectedParameter == null || methodParameter == null) {
      return isMatching;
    }

    // Generic arguments are cut off before comparing, so "List<String>" and "List<Integer>" both
    // compare as "List".
    final int expectedParamEndIndex =
        expectedParameter.indexOf('<') != -1 ? expectedParameter.indexOf('<')
            : expectedParameter.length();
    final int methodParamEndIndex =
        methodParameter.indexOf('<') != -1 ? methodParameter.indexOf('<') : methodParameter.length();

    // On the method side only, any single-character word other than "?" becomes
    // "java.lang.Object", so a type variable "T" matches an expected "java.lang.Object".
    final String modifiedMethodParameter = methodParameter.substring(0, methodParamEndIndex)
        .replaceAll("\\b(?!\\?)\\w{1}\\b", "java.lang.Object");

    if (!expectedParameter.substring(0, expectedParamEndIndex).equals(modifiedMethodParameter)) {
      isMatching = false;
    }

    return isMatching;
  }

  @Override
  public String toString() {
    return getSignature();
  }
}
