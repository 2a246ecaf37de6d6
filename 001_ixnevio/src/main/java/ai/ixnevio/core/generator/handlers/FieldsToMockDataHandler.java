/*
 * Turns the target class's fields-to-mock list into field statements on the test output and adds
 * the import each mocked type needs. Each field becomes one TestFieldStatement. Its name comes
 * from a mock name recorded on a constructor argument whose value has the same UUID, falling back
 * to the value's own mock name and then to the field name. When class-level mock annotations or an
 * inject-mocks annotation are needed, one autoCloseableMocks field of type java.lang.AutoCloseable
 * is appended after all the mock fields.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestFieldStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.util.ImportUtil;

import java.util.List;

import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Adds fields to mock at target class
 */
@EqualsAndHashCode
public class FieldsToMockDataHandler extends ClassDataHandler {

    /**
     * Adds a field statement for each field to mock of the target class
     *
     * @param testGenerationData generation data of the target class
     * @param testOutputData output receiving the field statements
     */
    @Override
    public void process(final TestGenerationData testGenerationData, final TestOutputData testOutputData) {
        List<InputParameter> fieldsToMock = testGenerationData.getClassLevelGenerationData().getFieldsToMock();
        // A null or empty list leaves the output untouched, and no autoCloseableMocks field is
        // added either.
        if (CollectionUtils.isNotEmpty(fieldsToMock)) {

            final boolean necessaryMockAnnotationForFieldsAtClassLevel = testGenerationData.getClassLevelGenerationData()
                    .isNecessaryMockAnnotationForFieldsAtClassLevel();
            // The mock annotation class comes from the class's template, and its import is added
            // once however many fields follow.
            if (necessaryMockAnnotationForFieldsAtClassLevel) {
                ImportUtil.addImportStatement(testGenerationData.getClassLevelGenerationData()
                        .getClassMetaData().getTemplate().mockClass(), testOutputData);
            }
            // if Mocks field then do mock and import statement
            fieldsToMock.forEach(f -> {
                ImportUtil.addImportStatement(f.getValue().getValueType(), testOutputData);
                // The search covers the paths of every method of the class, so the first matching
                // constructor argument anywhere wins.
                String nameForMock = getNameForMock(f.getValue(), testGenerationData.getClassLevelGenerationData()
                        .getMethodLevelGenerationData());
                // A blank mock name falls back to the field name. The fourth argument is the field
                // name plus Mock, so field repo gives repoMock. The last flag passes on whether
                // the class-level mock annotation is used.
                testOutputData.getFieldStatements().add(new TestFieldStatement(new FieldStateData(f.getValue().getValueType(),
                        f.getValue().getGenericValueType(),
                        StringUtils.isNotBlank(nameForMock)? nameForMock : f.getName(), f.getName() + "Mock", necessaryMockAnnotationForFieldsAtClassLevel)));
            });
            // Added once per call, after all mock fields, with no generic type, no Mock-suffixed
            // name and the annotation flag false.
            if (testGenerationData.getClassLevelGenerationData()
                    .isNeedInjectMockAnnotation() || necessaryMockAnnotationForFieldsAtClassLevel) {
                testOutputData.getFieldStatements().add(new TestFieldStatement(new FieldStateData(AutoCloseable.class.getCanonicalName(),
                        null, "autoCloseableMocks", null, false)));
            }
        }
    }

    private String getNameForMock(Value value,
                                           List<MethodLevelGenerationData> methodLevelGenerationDataList) {
        // Scans the CONSTRUCTOR inputs of every path whose content is a NewInstanceContent, and
        // through their arguments. It takes the first argument whose value carries the same
        // non-null UUID and a non-null mock name. For example, a field value with UUID u and a
        // constructor argument with UUID u named fooRepo yields fooRepo. With no match, the
        // value's own mock name is returned.
        return methodLevelGenerationDataList.stream()
                .flatMap(methodLevelGenerationData -> methodLevelGenerationData.getPathInputLevelGenerationData().stream())
                .flatMap(pathInputLevelGenerationData -> pathInputLevelGenerationData.getInput().getInputParameters().stream())
                .filter(inputParameter -> inputParameter.getType() == InputParameterType.CONSTRUCTOR)
                .map(inputParameter -> inputParameter.getValue().getContent())
                .filter(NewInstanceContent.class::isInstance)
                .map(NewInstanceContent.class::cast)
                .flatMap(newInstanceContent -> newInstanceContent.getParameters().stream())
                .filter(parameterExercised ->
                        value.getUuid() != null &&
                                value.getUuid().equals(parameterExercised.getValue().getUuid()) &&
                                parameterExercised.getValue().getNameForMock() != null)
                .map(parameterExercised -> parameterExercised.getValue().getNameForMock())
                .findFirst()
                .orElse(value != null ? value.getNameForMock() : null);
    }

}
