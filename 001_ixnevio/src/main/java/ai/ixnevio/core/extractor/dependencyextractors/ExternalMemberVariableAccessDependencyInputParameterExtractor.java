/*
 * Turns an access to another object's member variable into one FIELD_ACCESS input parameter
 * appended to inputParameterList. The parameter is named after the accessed field, holds a copy of
 * the instance value, and carries a FieldAccess that wraps the member value the access returned.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.dependency.ExternalMemberVariableAccessDependency;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ExternalMemberVariableAccessDependencyInputParameterExtractor
    implements DependencyInputParameterExtractor {

  private final ExternalMemberVariableAccessDependency externalMemberVariableAccessDependency;

  @Override
  public void extractInputParameters(
      List<InputParameter> fieldInputParameters,
      List<InputParameter> inputParameterList,
      InputParameterExtractorInfo inputParameterExtractorInfo) {
    // Without an instance value there is nothing to attach the access to, so no parameter is
    // added.
    if (externalMemberVariableAccessDependency.getValueOfInstanceVariable() == null) {
      return;
    }

    // The field access parameter works on a copy of the instance value
    Value instanceVariable =
        externalMemberVariableAccessDependency.getValueOfInstanceVariable().copy();
    InputParameter inputParameter =
        new InputParameter(
            InputParameterType.FIELD_ACCESS,
            externalMemberVariableAccessDependency.getFieldName(),
            null,
            null,
            instanceVariable,
            null,
            new FieldAccess(
                externalMemberVariableAccessDependency.getValueOfMemberVariableReturned()));
    // Each call appends a new parameter, so running it twice on the same list yields two entries.
    inputParameterList.add(inputParameter);
  }
}
