/*
 * Pairs a readiness flag with a list of error messages; isTrue and isFalse return the flag and its
 * negation.
 */
package ai.ixnevio.core.extractor.input.parameter;

import java.util.List;

public class Ready {

  private final boolean isReady;
  private final List<String> errors;

  public Ready(boolean isReady, List<String> errors) {
    this.isReady = isReady;
    this.errors = errors;
  }

  public boolean isTrue() {
    return this.isReady;
  }

  public boolean isFalse() {
    return !this.isReady;
  }

  public List<String> getErrors() {
    return this.errors;
  }

  @Override
  public String toString() {
    // The error list is left out of this text.
    return "Ready{"
      + "isReady=" + this.isReady
      + '}';
  }

}
