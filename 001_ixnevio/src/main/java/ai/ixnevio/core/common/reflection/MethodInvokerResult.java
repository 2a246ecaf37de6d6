/*
 * Holds the outcome of a reflective call: the returned value, whether the call completed, and a
 * settable list of parameter value pairs filled in later by callers. Equality compares all three
 * fields.
 */
package ai.ixnevio.core.common.reflection;

import ai.ixnevio.core.extractor.input.value.content.ObjectValuePair;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
public class MethodInvokerResult {
  @Getter
  private final Object methodInvokerReturn;
  @Getter
  private final boolean hadSuccess;
  @Getter
  @Setter
  private List<ObjectValuePair> parameterObjectValuePairList;

  public MethodInvokerResult(Object methodInvokerReturn, boolean hadSuccess) {
    this.methodInvokerReturn = methodInvokerReturn;
    this.hadSuccess = hadSuccess;
  }

}
