package ai.ixnevio.core.parser;

import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.ClassModel;

import java.util.List;

/**
 * Interface for classes that implement strategies for creating
 * ClassModel objects
 */
public interface ClassModelCreationStrategy {

    /**
     * Performs analysis on the specified ClassInformation object in the context of
     * the specified ClassLoader
     * @param classLoader - classloader to use
     * @param classModelFactory - factory to create the ClassModel object
     * @param classInformation - class analysis information
     * @param valueSuggesterSystemPackages - system packages used by the value suggester
     * @param savedInputs - saved inputs for methods
     * @return a newly created ClassModel
     */
    ClassModel create(ClassLoader classLoader,
                      ClassModelFactory classModelFactory,
                      ClassInformation classInformation,
                      List<String> valueSuggesterSystemPackages,
                      SavedTestInputParametersConstructorsInfo savedInputs);

    /**
     * Cancels analysis on the currently exercised ClassInformation object
     */
    void cancel();
}
