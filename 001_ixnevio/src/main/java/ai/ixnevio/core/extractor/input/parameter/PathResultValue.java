/*
 * Holds a method signature, a test path name and a list of result strings, set once in the
 * constructor and read through getters; the list is stored as passed, not copied.
 */
package ai.ixnevio.core.extractor.input.parameter;

import java.util.List;

public class PathResultValue {

  private String methodSignature;
  private String testPathName;
  private List<String> resultContent;
  public PathResultValue(String methodSignature, String testPathName, List<String> resultContent) {
    this.methodSignature = methodSignature;
    this.testPathName = testPathName;
    this.resultContent = resultContent;
  }

  public String getMethodSignature() {
    return methodSignature;
  }

  public String getTestPathName() {
    return testPathName;
  }

  public List<String> getResultContent() {
    return resultContent;
  }
}
