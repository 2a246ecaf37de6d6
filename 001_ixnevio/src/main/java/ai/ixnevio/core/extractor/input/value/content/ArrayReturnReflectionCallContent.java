/*
 * Content for a value produced by a reflective method call that returns an array, extending
 * method-return content with the array size and the base UUID of the associated array value.
 * Jackson builds it from JSON through the annotated constructor, while the type and both filled
 * getters are left out of serialization. It always reports itself filled, copies its parameters
 * and local value on copy, and is diff-compatible only with another instance of this class whose
 * size and base UUID match.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Representation of an instance of a {@link Value} resulted by a method call.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ArrayReturnReflectionCallContent extends MethodReturnContentFromValue {

  public static final String TYPE = "array_return_reflection_call";
  /**
   * Size of the result array.
   */
  private final int size;

  /**
   * The baseUUID representing the id of the {@link ArrayValue} associated with this result.
   */
  private final String baseUuid;

  /**
   * Property names are the JSON keys: the method name is read from "method" and the parameter list
   * from "methodParameters".
   */
  @JsonCreator
  public ArrayReturnReflectionCallContent(
      @JsonProperty("target") String target,
      @JsonProperty("localVariableValue") Value localVariableValue,
      @JsonProperty("method") String methodName,
      @JsonProperty("methodParameters") List<ParameterExercised> parameters,
      @JsonProperty("size") int size,
      @JsonProperty("baseUuid") String baseUuid) {
    super(target, localVariableValue, methodName, parameters);
    this.size = size;
    this.baseUuid = baseUuid;
  }

  @Override
  @JsonIgnore
  public String getType() {
    return TYPE;
  }

  @Override
  @JsonIgnore
  public boolean isFilled() {
    return true;
  }

  @Override
  @JsonIgnore
  public boolean isFilledForReflection() {
    return true;
  }

  @Override
  @SuppressWarnings("MethodDoesntCallSuperMethod")
  public ArrayReturnReflectionCallContent copy() {
    // Each parameter goes through its own copy method into a new mutable list, and the local value
    // is copied too; target, method name, size and base UUID are passed as they are.
    List<ParameterExercised> parametersCopy =
        parameters.stream().map(ParameterExercised::copy).collect(Collectors.toCollection(ArrayList::new));
    return new ArrayReturnReflectionCallContent(
        getTarget(), localVariableValue.copy(), methodName, parametersCopy, size, baseUuid);
  }

  @Override
  public boolean isDiffCompatibleWith(Content content, boolean strict) {
    // Any other content class, including other method-return contents, yields false without
    // running the parent check.
    if (content instanceof ArrayReturnReflectionCallContent other) {
      return super.isDiffCompatibleWith(content, strict)
          && this.size == other.size
          && this.baseUuid.equals(other.baseUuid);
    }
    return false;
  }
}
