/*
 * Adds a before-each statement that calls MockitoAnnotations.openMocks(this) and stores the
 * returned handle in autoCloseableMocks, the field that AutoCloseableMocksHandler declares and
 * closes. It runs only when mock fields exist and are to be declared at class level. The
 * MockitoAnnotations import is registered before its name is resolved for the statement.
 * addBeforeMethod supplies the annotation import, and the JUnit 5 subclass overrides it.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachStatement;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.TypeNameResolver;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Handles adding the necessary statements for initializing the mockito mocks.
 */
public class BeforeMocksHandler extends AbstractHandler {


    private final ImportManager importUtil;

    public BeforeMocksHandler(ClassLoader classLoader) {
        super(classLoader);
        importUtil = new ImportManager(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // A null or empty mock field list skips everything, even when class-level mock fields are
        // requested.
        if (CollectionUtils.isNotEmpty(testGenerationData.getClassLevelGenerationData().getMockFields()) &&
                testGenerationData.getClassLevelGenerationData().isNecessaryMockFieldsAtClassLevel()) {
            TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
            importUtil.addTypeIfNeeded("org.mockito.MockitoAnnotations", testOutputData);
            addBeforeMethod(testOutputData);
            StaticMethodStateData staticMethodStatement = new StaticMethodStateData("autoCloseableMocks",
                    typeNameResolver.resolveTypeName("org.mockito.MockitoAnnotations", testOutputData),
                    "openMocks", "this");
            BeforeOrAfterEachStatement statement = new BeforeOrAfterEachStatement(staticMethodStatement);
            testOutputData.getBeforeEachStatements().add(statement);
        }
    }

    /**
     * By default this registers the JUnit 4 Before annotation.
     */
    protected void addBeforeMethod(TestOutputData testOutputData) {
        importUtil.addTypeIfNeeded("org.junit.Before", testOutputData);
    }
}
