/*
 * Rewrites values that refer to the object under test into THIS values. Both handleIxnevioTypeTHIS
 * overloads decide whether a value qualifies, then hand the rewrite to setValueToIxnevioTypeThis.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.ParameterInfo;

import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DependencyInputParameterUtil {
  public static void handleIxnevioTypeTHIS(ParameterInfo param) {
    if (Objects.equals(param.getVariableName(), "target")) {
      Value value = param.getValue();
      setValueToIxnevioTypeThis(value);
    }
  }

  /**
   * Matches either the literal uuid "target" or the recorded original target uuid; when the
   * original uuid is null, only the literal match applies.
   */
  public static void handleIxnevioTypeTHIS(Value value,
      InputParameterExtractorInfo inputParameterExtractorInfo) {
    if (Objects.equals(value.getUuid(), "target")
        || (inputParameterExtractorInfo.getOriginalTargetUuid() != null
        && inputParameterExtractorInfo.getOriginalTargetUuid().equals(value.getUuid()))) {
      setValueToIxnevioTypeThis(value);
    }
  }

  /**
   * Replaces the uuid with "targetClassObject" and drops both contents, so a rewritten value no
   * longer matches the literal "target" check.
   */
  public static void setValueToIxnevioTypeThis(Value value) {
    value.setUuid("targetClassObject");
    value.setIxnevioType(IxnevioType.THIS);
    value.setContent(null);
    value.setSuggestedContent(null);
  }
}
