/*
 * Declares test class fields for the tested class's class-level input parameters. When any exist,
 * each gets a mock field statement with its value type, its generic type and a name from
 * findMockName, falling back to the parameter name. It also gets a companion name with a "Mock"
 * suffix and a flag telling whether mock fields are needed at class level. One more field,
 * AutoCloseable autoCloseableMocks, is then appended. The field types and, when that flag is set,
 * the mock library's class are imported.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.MockFieldsStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.util.ImportManager;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MockFieldHandler extends AbstractHandler {
    /**
     * One ImportManager is created per handler and reused on every process call.
     */
    private final ImportManager importHelper;

    public MockFieldHandler(ClassLoader classLoader) {
        super(classLoader);
        this.importHelper = new ImportManager(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        List<InputParameter> classLevelTypes = testGenerationData.getClassLevelGenerationData().getClassLevelInputParameters();
        // With no class-level parameters, not even the autoCloseableMocks field is added.
        if (CollectionUtils.isNotEmpty(classLevelTypes)) {
            // Any FIELD_WITH_AUTOWIRED parameter forces class-level mock fields, whatever the mock
            // template says.
            boolean injectMockAnnotation = classLevelTypes.stream()
                    .anyMatch(type -> type.getType() == InputParameterType.FIELD_WITH_AUTOWIRED);

            boolean necessaryMockFieldsAtClassLevel = testGenerationData.getClassLevelGenerationData().getTestFrameworkConfig()
                    .getMockLibraryTemplate()
                    .isNecessaryMockFieldsAtClassLevel() || injectMockAnnotation;
            if (necessaryMockFieldsAtClassLevel) {
                importHelper.addTypeIfNeeded(testGenerationData.getClassLevelGenerationData().getTestFrameworkConfig().getMockLibraryTemplate().mockClass(), testOutputData);
            }
            classLevelTypes.forEach(type -> {
                importHelper.addTypeIfNeeded(type.getValue().getValueType(), testOutputData);
                String nameForMock = findMockName(type.getValue(), testGenerationData.getMethodLevelGenerationData());
                // Unlike ConstructorMockHandler, this adds field statements without checking for
                // an equal one already present.
                testOutputData.getFieldStatements().add(new MockFieldsStatement(new FieldStateData(
                        type.getValue().getValueType(),
                        type.getValue().getGenericValueType(),
                        StringUtils.isNotBlank(nameForMock) ? nameForMock : type.getName(),
                        type.getName() + "Mock",
                        necessaryMockFieldsAtClassLevel
                )));
            });
            // This field has no generic type and no mock name, and its flag is always false.
            testOutputData.getFieldStatements().add(new MockFieldsStatement(new FieldStateData(
                    AutoCloseable.class.getCanonicalName(),
                    null,
                    "autoCloseableMocks",
                    null,
                    false)));
        }
    }


    /**
     * Searches the constructor arguments of every path of every method for one whose value has the
     * same uuid and a non-null nameForMock; the first match wins. For example, a field value with
     * uuid U and a constructor argument with uuid U named "repo" gives "repo". A null uuid never
     * matches, so the value's own nameForMock is used.
     */
    private String findMockName(Value value, List<MethodLevelGenerationData> list) {
        return list.stream()
                .flatMap(data -> data.getInputs().stream())
                .flatMap(data -> data.getInputParameters().stream())
                .filter(ip -> ip.getType() == InputParameterType.CONSTRUCTOR)
                .map(InputParameter::getValue)
                .map(Value::getContent)
                .filter(NewInstanceContent.class::isInstance)
                .map(NewInstanceContent.class::cast)
                .flatMap(data -> data.getParameters().stream())
                .filter(
                        type -> value.getUuid() != null
                                && value.getUuid().equals(type.getValue().getUuid())
                                && type.getValue().getNameForMock() != null
                )
                .map(type -> type.getValue().getNameForMock())
                .findFirst().orElse(value != null ? value.getNameForMock() : null);
    }
}
