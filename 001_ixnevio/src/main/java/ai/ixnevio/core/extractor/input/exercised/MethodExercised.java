/*
 * Models one invoked method: its name, its parameters, the exceptions it throws and the value it
 * returns. In JSON it appears as an expression "name(p1,p2):returnUuid" plus the exceptions list.
 * The JSON creator parses that expression into a name, parameter uuids and a return uuid.
 * loadValues then turns those uuids into Value objects, so type checks, copies and parameter types
 * work only after that call. Lombok generates equals, hashCode and toString over every field.
 */
package ai.ixnevio.core.extractor.input.exercised;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.extractor.input.parameter.MapUuidValue;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@ToString
@JsonPropertyOrder({"expression", "throwsExceptions"})
public class MethodExercised {
  private String name;
  private List<MethodParameterExercised> parameters;
  private List<String> throwsExceptions;
  private String returnValueUuid;

  private Value returnValue;

  public MethodExercised(String name, List<MethodParameterExercised> parameters,
      List<String> throwsExceptions, Value returnValue) {
    this.name = name;
    this.parameters = parameters;
    // A null exceptions list becomes an empty mutable list, so this field is never null after
    // construction.
    this.throwsExceptions = throwsExceptions == null ? new ArrayList<>() : throwsExceptions;
    this.returnValue = returnValue;
  }

  @JsonCreator
  private MethodExercised(@JsonProperty("expression") String expression,
      @JsonProperty("throwsExceptions") List<String> throwsExceptions) {
    // Delegating first normalizes throwsExceptions. The List.of() placeholder is immutable, so it
    // is replaced with an ArrayList before parameters are added.
    this(null, List.of(), throwsExceptions, null);
    if (StringUtils.isBlank(expression)) {
      throw new IllegalArgumentException("A methodExercised should have an expression");
    }
    // The greedy name group backtracks to the last "(...):" shape. For "sum(a,b):r1" the name is
    // "sum", the parameter string is "a,b" and the return uuid is "r1". "m():r" gives an empty
    // parameter string and no parameters.
    Pattern pattern = Pattern.compile("^(.+)\\(([^)]*)\\):(.+)$");
    Matcher matcher = pattern.matcher(expression);
    if (!matcher.find()) {
      throw new IllegalArgumentException("Expression different from expected: " + expression);
    }
    // Extracting the parts
    this.name = matcher.group(1);
    String paramsString = matcher.group(2);
    this.returnValueUuid = matcher.group(3);
    this.parameters = new ArrayList<>();
    addMethodParameterExercised(paramsString);

  }

  private void addMethodParameterExercised(String paramsString) {
    // A blank string keeps this array empty, so no parameters are added. String.split drops
    // trailing empty pieces, so "a,b," yields two entries.
    String[] paramsArray = new String[0];
    if (StringUtils.isNotBlank(paramsString)) {
      if (paramsString.contains(",")) {
        paramsArray = paramsString.split(",");
      } else {
        paramsArray = new String[] {paramsString};
      }
    }

    for (String param : paramsArray) {
      String paramValueUuid = param;
      // A "type:uuid" entry keeps only the second segment, so "int:u7" becomes "u7". An entry
      // without a colon is used whole as the uuid.
      if (param.contains(":")) {
        String[] internalParamsArray = param.split(":");
        paramValueUuid = internalParamsArray[1];
      }
      this.parameters.add(new MethodParameterExercised(paramValueUuid));
    }
  }

  @JsonIgnore
  public Value getReturnValue() {
    return returnValue;
  }

  public void setReturnValue(Value returnValue) {
    this.returnValue = returnValue;
  }

  @JsonIgnore
  public String getName() {
    return name;
  }

  @JsonIgnore
  public List<MethodParameterExercised> getParameters() {
    return parameters;
  }

  @JsonIgnore
  private String getReturnValueUuid() {
    return returnValue == null ? null : returnValue.getUuid();
  }

  // Rebuilds the expression from each parameter's getValueUuid and the loaded return value.
  // Parameters "u1","u2" with return "u3" give "sum(u1,u2):u3". Because no type prefix is written,
  // re-parsing takes the plain-uuid branch. An instance whose return value is not loaded writes
  // "null" after the colon.
  public String getExpression() {
    String parametersStr =
        parameters.stream().map(MethodParameterExercised::getValueUuid).collect(Collectors.joining(","));

    return "%s(%s):%s".formatted(name, parametersStr, getReturnValueUuid());
  }

  // An empty list is left out of the JSON. On reading, the missing property arrives as null and
  // the constructor turns it back into an empty list.
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<String> getThrowsExceptions() {
    return throwsExceptions;
  }


  public boolean hasParameterTypeAny() {
    return this.parameters.stream().anyMatch(p -> p.getValue().getIxnevioType() == IxnevioType.ANY);
  }

  // Checks the parameters first, then the return value, then the elements of a collection return
  // value one level deep. It needs every parameter value and the return value to be loaded.
  public boolean hasParameterOrReturnValueTypeThis() {
    if (this.parameters.stream().anyMatch(p -> p.getValue().getIxnevioType() == IxnevioType.THIS)) {
      return true;
    }
    if (this.returnValue.getIxnevioType() == IxnevioType.THIS) {
      return true;
    }

    if (this.returnValue.getIxnevioType() == IxnevioType.COLLECTION &&
        this.returnValue.getContent() instanceof CollectionContent collectionContent) {

      return collectionContent.getValues()
          .stream()
          .anyMatch(v -> v.getIxnevioType() == IxnevioType.THIS);
    }
    return false;
  }

  // Parameters and return value are copied through their own copy methods. The same
  // throwsExceptions list is shared with the result, and the result's parameter list comes from
  // toList(), so it is unmodifiable.
  public MethodExercised copy() {
    List<MethodParameterExercised> clonedParameters =
        this.parameters.stream().map(MethodParameterExercised::copy).toList();

    return new MethodExercised(this.name, clonedParameters, this.throwsExceptions,
        this.returnValue.copy());
  }

  public MethodExercised copy(MethodExercised otherMethod, boolean keepSuggested) {

    // Parameters are merged by position, so differing counts are rejected before anything is
    // changed.
    if (this.parameters.size() != otherMethod.parameters.size()) {
      throw new IxnevioException("Method being copied has not the same parameters size. " +
          "(this:" + this.getName() + ",other:" + otherMethod.getName() + ")");
    }

    this.name = otherMethod.name;

    for (int i = 0; i < parameters.size(); i++) {
      parameters.get(i).copy(otherMethod.parameters.get(i), keepSuggested);
    }

    // This takes over the other method's exceptions list reference itself rather than copying its
    // elements.
    this.throwsExceptions = otherMethod.throwsExceptions;

    returnValue.copy(otherMethod.returnValue, keepSuggested);

    return this;
  }

  // Uses the uuids set while parsing the expression, so it is meant for instances built by the
  // JSON creator.
  public void loadValues(MapUuidValue mapUuidValue) {
    this.returnValue = mapUuidValue.getValue(this.returnValueUuid);

    this.parameters.forEach(pe -> pe.loadValues(mapUuidValue));
  }

  public boolean isDiffCompatibleWith(MethodExercised other, boolean strict) {
    // The return value and exceptions are ignored here. Names must match exactly, and the
    // parameters are compared pairwise by CompatibilityChecker under the given strictness.
    return Objects.equals(this.name, other.name) &&
        CompatibilityChecker.methodParametersAreDiffCompatible(this.parameters, other.parameters,
            strict);
  }

  @JsonIgnore
  public List<String> getParametersTypes() {
    return this.parameters.stream().map(MethodParameterExercised::getParameterType).toList();
  }

}
