/*
 * Carries a list of test statements as state data, with Lombok-generated accessors and equality
 * that includes superclass fields.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AssertAllStateData extends StateData {

  private List<TestStatement> statements;

  /**
   * Stores the caller's list reference without copying, and accepts null.
   */
  public AssertAllStateData(List<TestStatement> statements) {
    this.statements = statements;
  }

}
