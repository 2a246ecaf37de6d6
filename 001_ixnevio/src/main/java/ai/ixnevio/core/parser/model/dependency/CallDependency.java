/*
 * Abstract dependency that records one method call and reports the call's argument values as its
 * values. The loop and try/catch context is kept by the parent.
 */
package ai.ixnevio.core.parser.model.dependency;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * To represent a dependency for a method call.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class CallDependency extends Dependency {
  private final MethodCallInfo method;

  protected CallDependency(MethodCallInfo method, boolean isNestedInLoop,
      List<TryCatchBlock> tryCatchBlocksSurrounding) {
    super(isNestedInLoop, tryCatchBlocksSurrounding);
    this.method = method;
  }

  @JsonIgnore
  @Override
  public List<Value> getAllValues() {
    // Maps each parameter to its value in parameter order. Stream.toList gives an unmodifiable
    // list, so subclasses that add to it must copy it first.
    return method.getParameters().stream()
        .map(ParameterInfo::getValue)
        .toList();
  }
}
