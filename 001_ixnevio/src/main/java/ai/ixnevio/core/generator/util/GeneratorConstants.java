package ai.ixnevio.core.generator.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class GeneratorConstants {

    public static final String SPY = "spy";
    public static final String RESULT_VARIABLE = "result";
    public static final String TODO_COMMENT_HELP_NEEDED = "TODO: Help needed!";

}
