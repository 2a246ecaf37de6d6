package ai.ixnevio.core.generator.template.bean;

import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;

import java.util.List;

/**
 * This Interface is responsible for grouping Template interfaces that resolves into the values required to generate test class.
 * Implement this for test variations like junit4, junit5, sprinbootest etc
 **/
public interface TestTemplate extends AccessModifierResolver, AnnotationResolver {

    /**
     * Finds all data handlers that are registered for this template.
     *
     * @return List of data handlers
     */
    List<DataHandler> getRegisteredHandlers();

    /**
     * Fetches the stage processor for this template
     *
     * @return stage processor for this template
     */
    List<TestStageProcessor> stageOrderingForTest();

    /**
     * Resolves to the fully qualified class name for mocking the dependant objects
     * For example: org.mockito.Mockito
     *
     * @return class name for mocking the dependant objects
     */
    String mockClass();

    /**
     * Resolves to the fully qualified class name for mocking the dependant object used for putting statement on the test class
     * For example: org.mockito.InjectMocks
     *
     * @return class name for mocking the dependant object used for putting statement on the test class
     */
    String injectMocksClass();

    /**
     * Checks if mock Spy field declarations must be included at the top-level class scope of the
     * generated test class.
     *
     * @return boolean indicating whether field declarations should be included at the class level.
     */
    boolean isNecessaryMockFieldsAtClassLevel();

    /**
     * Resolves to the instance of UnitTestLibraryTemplate for this template.
     *
     * @return instance of UnitTestLibraryTemplate for this template
     */
    UnitTestLibraryTemplate getUnitTestLibraryTemplate();
}
