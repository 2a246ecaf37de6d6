/*
 * Appends a RESULT parameter named "result" that holds the value the target call is expected to
 * return, with its uuid filled in if needed.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;

import java.util.List;

public class ResultInputParameterExtractor {
  //this handles the return type of the method which path is exercised, not input parameter
  public void extractResult(
      ExternalCallDependency externalCallDependency,
      List<InputParameter> inputParameterList,
      InputParameterExtractorInfo inputParameterExtractorInfo) {
    // fillUuidIfNullForResult works on the value returned by copy(), and that value is the one
    // placed in the list.
    var returnValue = externalCallDependency.getValueExpectedToBeReturned().copy();
    inputParameterExtractorInfo.fillUuidIfNullForResult(returnValue);
    inputParameterList.add(new InputParameter(
        InputParameterType.RESULT, "result", null, List.of(), returnValue, null, null));
  }
}
