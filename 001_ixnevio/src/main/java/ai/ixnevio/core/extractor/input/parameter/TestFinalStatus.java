/*
 * Lists four end states: passed, failed, timed out or skipped.
 */
package ai.ixnevio.core.extractor.input.parameter;

public enum TestFinalStatus {
  PASSED,
  FAILED,
  TIMEOUT,
  SKIPPED
}
