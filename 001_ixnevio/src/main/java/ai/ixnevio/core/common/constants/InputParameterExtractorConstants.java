package ai.ixnevio.core.common.constants;

import lombok.experimental.UtilityClass;

@UtilityClass
public class InputParameterExtractorConstants {

  /**
   * Represents the string used to denote a constructor.
   */
  public static final String CONSTRUCTOR = "constructor";

  /**
   * Represents the string used to denote the "result" keyword.
   */
  public static final String RESULT = "result";

  /**
   * Represents the string used to denote the "init" keyword.
   */
  public static final String INIT = "<init>";

  /**
   * Represents the string used to denote a void return type in Java.
   */
  public static final String VOID = "void";

  public static final String TARGET = "target";

  public static final String TEST = "Test";

  public static final String WHEN_DEFAULT_BRANCH = "WhenDefaultBranch";

  public static final String STATE_VERIFICATION = "stateVerification";

  /**
   * This string is used to represent the unique id of target class object.
   */
  public static final String TARGET_UUID = "targetClassObject";
}
