/*
 * Pairs a solved path's parameters with its method signature so results can be grouped per method.
 */
package ai.ixnevio.core.extractor.input.parameter;

import lombok.Data;

@Data
class PathResolved {

  private final String sourceCodeMethodSignature;
  private final PathInputParameters pathInputParameters;

}
