/*
 * Call dependency for invoking a method on a field. It records the field's name and whether the
 * field is internal, alongside the called object, method and expected return value that it passes
 * to the parent. The Lombok builder maps each argument to this constructor.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
@JsonPropertyOrder(alphabetic = false, value = {
    "type",
    "fingerprint",
    "valueOfObjectBeingCalled",
    "method",
    "nestedInLoop",
    "nestedInRecursion",
    "nestedInTryBlock"
}) public class FieldCallDependency extends ObjectCallDependency {

  private final String fieldName;
  private final boolean internalField;

  @Builder
  public FieldCallDependency(String fieldName, boolean internalField, Value valueOfObjectBeingCalled,
      MethodCallInfo method, Value valueExpectedToBeReturned, boolean nestedInLoop,
      List<TryCatchBlock> tryCatchBlocksSurrounding) {

    super(valueOfObjectBeingCalled, method, valueExpectedToBeReturned, nestedInLoop, tryCatchBlocksSurrounding);
    this.fieldName = fieldName;
    this.internalField = internalField;
  }

  @Override
  public String getType() {
    return FieldCallDependency.class.getSimpleName();
  }

  @Override
  public String buildFingerprint() {
    // Builds "field(=object).method: returned"; for example, field repo, object fingerprint O,
    // method M and return R give "repo(=O).M: R". The expected return value must be non-null here.
    String s = "%s(=%s)".formatted(fieldName, getValueOfObjectBeingCalled().buildFingerprint());
    return "%s.%s: %s".formatted(s,
        getMethod().buildFingerprint(),
        getValueExpectedToBeReturned().buildFingerprint());
  }
}
