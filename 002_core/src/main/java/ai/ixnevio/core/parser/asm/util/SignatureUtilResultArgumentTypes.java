package ai.ixnevio.core.parser.asm.util;

import java.util.List;
import java.util.Map;

/**
 * Result container for method argument type extraction operations.
 *
 * <p>This class holds the results of parsing method signatures, specifically
 * the argument types and any formal type parameters found during the analysis.</p>
 *
 */
public class SignatureUtilResultArgumentTypes {

  private List<String> argumentTypes;
  private Map<String, String> formalTypesMap;

  /**
   * Constructs a new SignatureUtilResultArgumentTypes with the specified components.
   *
   * @param argumentTypes List of argument type strings
   * @param formalTypesMap Map of formal type parameters to their resolved types
   */
  public SignatureUtilResultArgumentTypes(List<String> argumentTypes, Map<String, String> formalTypesMap) {
    // The list and map are kept as passed, without copying, so changes made through the getters
    // show in this result.
    this.argumentTypes = argumentTypes;
    this.formalTypesMap = formalTypesMap;
  }

  /**
   * Gets the list of argument types.
   *
   * @return List of argument type strings
   */
  public List<String> getArgumentTypes() {
    return argumentTypes;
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
