/*
 * Defines what a unit-test library template gives the generator: its data handlers, the ordered
 * test stages, the mock and inject-mocks annotation names, the disabled-test annotation and its
 * library constant, plus resolution inherited from two parent interfaces.
 */
package ai.ixnevio.core.generator.template.bean;

import ai.ixnevio.core.generator.handlers.DataHandler;
import ai.ixnevio.core.generator.stage.TestStageProcessor;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.util.List;

public interface TestTemplate extends AnnotationResolver, AccessModifierResolver {
    List<DataHandler> getRegisteredHandlers();
    List<TestStageProcessor> stageOrderingForTest();
    String mockClass();
    String injectMocksClass();
    boolean isNecessaryMockAnnotationForFieldsAtClassLevel();
    UnitTestLibraryTemplate getUnitTestLibraryTemplate();
    String disabledAnnotation();
}
