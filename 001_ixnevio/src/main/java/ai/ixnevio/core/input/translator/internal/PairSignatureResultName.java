/*
 * Pairs a written YAML method signature with the name given to its return declaration.
 */
package ai.ixnevio.core.input.translator.internal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class PairSignatureResultName {

  @Getter
  private String signature;

  @Getter
  private String resultName;
}
