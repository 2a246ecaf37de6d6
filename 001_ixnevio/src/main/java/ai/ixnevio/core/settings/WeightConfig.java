package ai.ixnevio.core.settings;

import ai.ixnevio.core.parser.model.Priority;

/**
 * The interface for the weight generation settings
 */
public interface WeightConfig {

    /**
     * Get the priority for a method given the user weight configuration
     *
     * @param linesOfCode lines of code
     * @return Priority
     */
    Priority getPriority(Integer linesOfCode);

}
