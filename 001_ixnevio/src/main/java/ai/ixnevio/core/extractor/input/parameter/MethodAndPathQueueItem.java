/*
 * Holds one solving task: a method signature, its reference path, and the current and old path
 * parameters to recalculate.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.parser.model.Path;

import lombok.Data;

@Data
class MethodAndPathQueueItem {

  private final String sourceCodeMethodSignature;
  private final Path referencePath;
  private final PathInputParameters currentPathInputParameters;
  private final PathInputParameters oldPathInputParameters;

}
