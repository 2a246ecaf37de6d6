/*
 * Lists weighting strategies, each with a display label; getByChoice maps a label back to its
 * constant by exact, case-sensitive match, or returns null.
 */
package ai.ixnevio.core.settings;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum WeightChoice {
    LinesOfCode("Lines of code");

    public final String choice;

    public static WeightChoice getByChoice(String choice) {
        return Arrays.stream(WeightChoice.values())
                .filter(en -> en.choice.equals(choice))
                .findFirst()
                .orElse(null);
    }
}
