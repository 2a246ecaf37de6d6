package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;

/**
 * Utility class for checking special types like Spring Web MVC related types
 */
public final class SpecialTypeChecks {

  public static final String SERVLET_REQUEST_TYPE = "jakarta.servlet.http.HttpServletRequest";
  public static final String RESPONSE_STATUS_EXCEPTION_TYPE = "org.springframework.web.server.ResponseStatusException";

  /**
   * Checks if the input parameter is a servlet request mock
   */
  public static boolean isServletRequestMock(InputParameter inputParameter) {
    // Requires an exact match on the jakarta type name, so a javax request or a subtype does not
    // count. The value and its type must be non-null.
    return inputParameter.getValue().getIxnevioType().equals(IxnevioType.MOCK) &&
        inputParameter.getValue().getValueType().equals(SERVLET_REQUEST_TYPE);
  }

  /**
   * Checks if the type is a response status exception type
   */
  public static boolean isResponseStatusException(String typeName) {
    return RESPONSE_STATUS_EXCEPTION_TYPE.equals(typeName);
  }

  /**
   * Throwing here also blocks reflective instantiation.
   */
  private SpecialTypeChecks() {
    // Private constructor to prevent instantiation
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
