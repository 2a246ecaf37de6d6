package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A declared parameter of the method under test: its name and its (generic) type.
 */
@Data
public class MethodInfoParameter {

  private final String name;
  private final String type;
  @JsonInclude(JsonInclude.Include.NON_NULL) private final String genericType;

  @JsonCreator
  public MethodInfoParameter(
      @JsonProperty("name") String name,
      @JsonProperty("type") String type,
      @JsonProperty("genericType") String genericType) {
    this.name = name;
    this.type = type;
    this.genericType = genericType;
  }
}
