/*
 * Gives the generated test a field that holds the mocks handle and an after-each call that closes
 * it, whenever the target or the mock fields sit at class level. The field is declared only when
 * no field statement with the same type and name exists yet. The close call and the annotation
 * import are still added on every run. Subclasses change only the annotation import, through
 * addAfterMethod.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachStatement;
import ai.ixnevio.core.generator.statements.MockFieldsStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.statements.bean.LocalMethodStateData;
import ai.ixnevio.core.generator.util.ImportManager;

public class AutoCloseableMocksHandler extends AbstractHandler {

    private final ImportManager importUtil;

    public AutoCloseableMocksHandler(ClassLoader classLoader) {
        super(classLoader);
        importUtil = new ImportManager(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // Either flag is enough; when both are false the handler adds nothing.
        if (testGenerationData.getClassLevelGenerationData().isTargetAtClassLevel() ||
                testGenerationData.getClassLevelGenerationData().isNecessaryMockFieldsAtClassLevel()) {
            boolean reuseAutoCloseable = hasAutoCloseableField(testOutputData);

            if (!reuseAutoCloseable) {
                // The name autoCloseableMocks must match three other places: the name
                // hasAutoCloseableField looks for, the receiver of the close call below, and the
                // variable that openMocks is assigned to in the before-each step.
                FieldStateData fieldStateData =
                        new FieldStateData(AutoCloseable.class.getCanonicalName(), null,
                                "autoCloseableMocks", null, false);
                MockFieldsStatement<FieldStateData> mockFieldsStatement =
                        new MockFieldsStatement<>(fieldStateData);
                testOutputData.getFieldStatements().add(mockFieldsStatement);
            }
            addAfterMethod(testOutputData);
            BeforeOrAfterEachStatement afterEachStatement =
                    new BeforeOrAfterEachStatement(
                            new LocalMethodStateData("autoCloseableMocks", true, "close", ""));
            testOutputData.getAfterEachStatements().add(afterEachStatement);
        }

    }

    /**
     * By default this registers the JUnit 4 After annotation.
     */
    protected void addAfterMethod(TestOutputData testOutputData) {
        importUtil.addTypeIfNeeded("org.junit.After", testOutputData);
    }

    private boolean hasAutoCloseableField(TestOutputData testOutputData) {
        // Every field statement's state data is cast to FieldStateData, so all field statements
        // must carry that type; an empty list yields false.
        return testOutputData.getFieldStatements().stream().anyMatch(s -> {
            FieldStateData stm = (FieldStateData) s.getStateData();
            return stm.getType().equals(AutoCloseable.class.getCanonicalName()) &&
                    stm.getFieldName().equals("autoCloseableMocks");
        });
    }
}
