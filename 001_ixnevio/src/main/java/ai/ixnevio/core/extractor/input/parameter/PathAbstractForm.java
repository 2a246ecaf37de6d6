/*
 * Pairs a path's identifier and test path name with its abstract code. Only the code can change
 * after construction, and equality covers all three fields, so setting it changes equals and
 * hashCode.
 */
package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode
public class PathAbstractForm {

  private final String pathId;
  private final String testPathName;
  @Setter private String abstractCode;

  public PathAbstractForm(
      @JsonProperty("pathId") String pathId,
      @JsonProperty("testPathName") String testPathName,
      @JsonProperty("abstractCode") String abstractCode
  ) {
    this.pathId = pathId;
    this.testPathName = testPathName;
    this.abstractCode = abstractCode;
  }
}
