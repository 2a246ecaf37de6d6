/*
 * Holds a reason, a suggestion and a flag, each set only by the constructor; Lombok generates
 * getters plus equals and hashCode that compare all three fields.
 */
package ai.ixnevio.core.generator.beans;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class TodoCommentForNotUnitTestable {
  private String reason;
  private String suggestion;
  private boolean addSuggestionOfAdjustmentOfInputParameters;

  /**
   * Null arguments are stored unchanged.
   */
  public TodoCommentForNotUnitTestable(final String reason, final String suggestion,
      final boolean addSuggestionOfAdjustmentOfInputParameters){
    this.reason = reason;
    this.suggestion = suggestion;
    this.addSuggestionOfAdjustmentOfInputParameters = addSuggestionOfAdjustmentOfInputParameters;
  }
}
