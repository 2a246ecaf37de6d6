/*
 * Pairs the MethodInfo read from a YAML signature with the return name it declared, result or
 * result-1.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class PairMethodInfoResultName {

  @Getter
  private MethodInfo methodInfo;

  @Getter
  private String resultName;
}
