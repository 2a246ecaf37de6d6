/*
 * For TestNG templates only, collects the names of mocks held in field statements and class-level
 * mock statements, and adds one after-each call to Mockito.reset with all of them. Field mocks
 * come first, then mock statements, each in iteration order. Other templates get no reset
 * statement.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachTestStatement;
import ai.ixnevio.core.generator.statements.TestFieldStatement;
import ai.ixnevio.core.generator.statements.TestMockStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.statements.bean.LocalMethodStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.template.TestNgJavaTestTemplate;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TestNgMockResetHandler extends ClassDataHandler {

  @Override
  public void process(TestGenerationData inputData, TestOutputData outputData) {
    // Only the TestNG template gets this reset. Any other template leaves the output unchanged.
    if (inputData.getClassLevelGenerationData().getClassMetaData().getTemplate() instanceof TestNgJavaTestTemplate){
      List<String> mockNames = new ArrayList<>();

      processFieldStatements(outputData.getFieldStatements(), mockNames);

      processMockStatements(outputData.getClassLevelMockedTestStatements(), mockNames);

      // With no mocks found, nothing is added, so no empty reset() call is generated.
      if (!mockNames.isEmpty()){
        // The names form one argument list, so mocks "a" and "b" produce reset(a, b).
        String mockName = String.join(", ", mockNames);
        outputData.getAfterEachStatements().add(new BeforeOrAfterEachTestStatement(new LocalMethodStateData(GeneratorClassUtil.extractClassNameForImport("org.mockito.Mockito", outputData),
                false, "reset", mockName)));
      }
    }
  }

  private void processFieldStatements(List<TestFieldStatement> fieldStatements, List<String> mockNames) {
    for (TestFieldStatement statement : fieldStatements) {
      // Statements of other state types, or fields with no mock name, are skipped.
      if (statement.getStateData() instanceof FieldStateData fieldStateData && fieldStateData.getMockName() != null) {
        addResetStatement(fieldStateData.getMockName(), mockNames);
      }
    }
  }

  private void processMockStatements(Set<TestMockStatement> mockStatements, List<String> mockNames) {
    for (TestMockStatement statement : mockStatements) {
      if (statement.getStateData() instanceof MockStateData mockStateData && mockStateData.getMockVarName() != null) {
        addResetStatement(mockStateData.getMockVarName(), mockNames);
      }
    }
  }

  /**
   * Appends without checking for duplicates, so a name present both as a field and as a mock
   * statement appears twice in the reset call.
   */
  private void addResetStatement(String mockName, List<String> mockNames) {
      mockNames.add(mockName);
  }

}
