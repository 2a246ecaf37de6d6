/*
 * Turns a static call found in test code into updates on the input parameters. A `doReturn` call
 * needs two dependencies in order: first a when-statement whose extractor is a
 * `TransitiveCallDependencyInputParameterExtractor`, which names the field whose method is called,
 * and then the method to program on that field. An `equalTo` call fills the first RESULT parameter
 * when the next dependency is an `assertThat` that uses both the result and this matcher. Each
 * step uses `peekDependency` to check a dependency and calls `getDependency` only after that check
 * passes.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterCreatorInfo;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;
import java.util.Objects;

public class StaticCallDependencyExtractor implements DependencyInputParameterExtractor {
  /**
   * The parsed static call; its method name picks the branch, and calls with other names change
   * nothing.
   */
  private final StaticCallDependency staticCallDependency;

  @Override
  public void extractInputParameters(List<InputParameter> inputParameterList,
                                     InputParameterCreatorInfo inputParameterCreatorInfo) {
    MethodCallInfo methodCallInfo = staticCallDependency.getMethod();
    if (methodCallInfo.getName().equals("doReturn")) {
      // If the when-statement check fails, this returns null and `programField` is never reached,
      // so the second dependency is not examined.
      InputParameter fieldInputParameter = checkFieldTransitiveDependency(inputParameterList, inputParameterCreatorInfo);
      if (fieldInputParameter != null) {
        programField(methodCallInfo, fieldInputParameter, inputParameterCreatorInfo);
      }
    } else if (methodCallInfo.getName().equals("equalTo")) {
      // Maybe this matcher is doing something with the result!
      inputParameterList.stream()
          .filter(it -> it.getType().equals(InputParameterType.RESULT))
          .findFirst()
          .ifPresent(result -> addResultContent(result, inputParameterCreatorInfo));
    }
  }

  /**
   * Receives only the first parameter of type RESULT; other result parameters are left unchanged.
   */
  private void addResultContent(InputParameter result, InputParameterCreatorInfo inputParameterCreatorInfo) {
    String resultUuid = result.getValueUuid();
    String matcherId = staticCallDependency.getValueExpectedToBeReturned().getUuid();
    Dependency dependency = inputParameterCreatorInfo.peekDependency();
    boolean assertAbout = false;
    // Matching works by value UUIDs. Each argument of `assertThat` is compared with both IDs, so
    // the result and the matcher can be in any position, and both must appear.
    if(dependency instanceof StaticCallDependency assertThat && assertThat.getMethod().getName().equals("assertThat") ) {
      boolean matcherMatch = false;
      boolean resultMatch = false;
      List<ParameterInfo> parameters = assertThat.getMethod().getParameters();
      for (ParameterInfo param : parameters) {
        resultMatch |= Objects.equals(param.getValue().getUuid(), resultUuid);
        matcherMatch |= Objects.equals(param.getValue().getUuid(), matcherId);

      }
      assertAbout = matcherMatch && resultMatch;
      if(assertAbout) {
        // Only the suggested content of `equalTo`'s first argument is used. If `equalTo` has no
        // arguments, the result keeps its current content.
        staticCallDependency.getMethod().getParameters().stream()
            .map(it -> it.getValue().getSuggestedContent())
            .findFirst()
            .ifPresent(value -> result.getValue().setContent(value));
        // Runs only on a match; otherwise the peeked `assertThat` is left for other extractors.
        inputParameterCreatorInfo.getDependency();
      }
    }
  }

  // TransitiveCallDependency - Extract Field call to program

  private InputParameter checkFieldTransitiveDependency(List<InputParameter> inputParameterList,
                                                        InputParameterCreatorInfo inputParameterCreatorInfo) {
    InputParameter fieldInputParameter = null;
    Dependency whenStmtDependency = inputParameterCreatorInfo.peekDependency();
    DependencyInputParameterExtractor inputParameterExtractor
        = DependencyInputParameterExtractorFactory.getDependencyHandler(whenStmtDependency);
    if (inputParameterExtractor instanceof TransitiveCallDependencyInputParameterExtractor whenStmtDependencyExtractor) {
      // Runs only after the type check, so a dependency that doesn't match is left in place.
      inputParameterCreatorInfo.getDependency();
      fieldInputParameter = whenStmtDependencyExtractor.getMethodOnFieldCalled(inputParameterList);
    }
    return fieldInputParameter;
  }

  private void programField(MethodCallInfo methodCallInfo, InputParameter fieldInputParameter,
                            InputParameterCreatorInfo inputParameterCreatorInfo) {
    Dependency methodToProgramDependency = inputParameterCreatorInfo.peekDependency();
    DependencyInputParameterExtractor inputParameterExtractor
        = DependencyInputParameterExtractorFactory.getDependencyHandler(methodToProgramDependency);
    if (inputParameterExtractor instanceof TransitiveCallDependencyInputParameterExtractor methodToProgramDependencyExtractor) {
      inputParameterCreatorInfo.getDependency();
      // Uses the first argument of `doReturn`; a call with no arguments throws
      // `IndexOutOfBoundsException` here.
      Value returnValueOfMethodProgrammed = methodCallInfo.getParameters().get(0).getValue().copy();
      // The value from `copy()` gets its suggested content as its actual content before it is
      // handed on to program the field.
      returnValueOfMethodProgrammed.setContent(returnValueOfMethodProgrammed.getSuggestedContent());
      methodToProgramDependencyExtractor.programField(fieldInputParameter, returnValueOfMethodProgrammed, inputParameterCreatorInfo);
    }
  }

  public StaticCallDependencyExtractor(StaticCallDependency staticCallDependency) {
    this.staticCallDependency = staticCallDependency;
  }
}
