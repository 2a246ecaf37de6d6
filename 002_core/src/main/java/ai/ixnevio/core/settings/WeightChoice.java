package ai.ixnevio.core.settings;

import java.util.Arrays;

/**
 * An enumeration to support extensible weight configuration choices
 * This provides a user friendly choice list
 */
public enum WeightChoice {
    /**
     * The weight is based on the lines of code in the method
     */
    LinesOfCode("Lines of code");

    /**
     * user output String defining the choice
     */
    public final String choice;

    /**
     * Get an enumeration based on the user outputted String choice
     * @param choice String choice
     * @return enumeration
     */
    public static WeightChoice getByChoice(final String choice) {
        // Matches the exact display text, case included; an unknown text or null returns null
        // rather than throwing.
        return Arrays.stream(WeightChoice.values()).
                filter(c -> c.choice.equals(choice)).findFirst().orElse(null);
    }

    /**
     * Constructor
     * @param choice String choice
     */
    WeightChoice(final String choice) {
        // The display text is also the lookup key for getByChoice, so it must stay unique across
        // constants.
        this.choice = choice;
    }

    /**
     * Get the user facing choice
     * @return String
     */
    public String getChoice() {
        return choice;
    }
}
