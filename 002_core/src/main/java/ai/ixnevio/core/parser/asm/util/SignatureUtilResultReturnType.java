package ai.ixnevio.core.parser.asm.util;

import java.util.Map;

/**
 * Result container for method return type extraction operations.
 *
 * <p>This class holds the results of parsing method signatures, specifically
 * the return type information including any generic type details.</p>
 *
 */
public class SignatureUtilResultReturnType {

  private String type;
  private String genericType;
  private Map<String, String> formalTypesMap;

  /**
   * Constructs a new SignatureUtilResultReturnType with the specified components.
   *
   * @param type The base return type name
   * @param genericType The generic type parameters (null if no generics)
   * @param formalTypesMap Map of formal type parameters to their resolved types
   */
  public SignatureUtilResultReturnType(String type, String genericType, Map<String, String> formalTypesMap) {
    // Fields are kept as passed, without copying. genericType stays null when the return type has
    // no generic part, so callers test for null, not for an empty string.
    this.type = type;
    this.genericType = genericType;
    this.formalTypesMap = formalTypesMap;
  }

  /**
   * Gets the base return type name.
   *
   * @return The return type name
   */
  public String getType() {
    return type;
  }

  /**
   * Gets the generic type parameters.
   *
   * @return The generic type information (null if none)
   */
  public String getGenericType() {
    return genericType;
  }

  /**
   * Gets the map of formal type parameters.
   *
   * @return Map of formal type parameters to their resolved types
   */
  public Map<String, String> getFormalTypesMap() {
    return formalTypesMap;
  }
}
