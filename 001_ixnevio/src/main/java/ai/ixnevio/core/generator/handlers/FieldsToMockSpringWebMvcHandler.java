/*
 * Extends the plain fields-to-mock handling for Spring Web MVC integration tests by also declaring
 * a field for each input used to build the target object. After the base fields are written, every
 * path's constructor parameter is unpacked into named values, arguments first and then properties.
 * Each value becomes a TestFieldStatement with the annotation flag set. A statement equal to one
 * already in the output is skipped, so a value shared by several paths is declared once.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestFieldStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class FieldsToMockSpringWebMvcHandler extends FieldsToMockDataHandler {

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // Runs first so the base mock fields take the earlier positions and the duplicate check
        // below can see them.
        super.process(testGenerationData, testOutputData);

        specialHandlingForConstructorParameterIntegrationTest(testGenerationData, testOutputData);
    }

    private void specialHandlingForConstructorParameterIntegrationTest(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (var methodLevelGenerationData : testGenerationData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                InputParameter constructorParameter = data.getInput().findConstructorParameter();

                // Paths without a constructor parameter contribute no extra fields.
                if (constructorParameter != null) {
                    Map<String, Value> mapFieldsToAdd = getFieldsToAdd(constructorParameter);

                    mapFieldsToAdd.forEach((key, value) -> {
                        TestFieldStatement testFieldStatement = new TestFieldStatement(
                                new FieldStateData(value.getValueType(), value.getGenericValueType(), key, key + "Mock", true));
                        // contains uses TestFieldStatement equality, so an equal statement from an
                        // earlier path or from the base handler is not added again.
                        if (!testOutputData.getFieldStatements().contains(testFieldStatement)) {
                            testOutputData.getFieldStatements().add(testFieldStatement);
                        }
                    });
                }

            }
        }
    }

    private Map<String, Value> getFieldsToAdd(InputParameter constructorParameter) {
        List<ParameterExercised> parameterExercisedList;
        Map<String, Value> propertiesMap;
        Value constructorParameterValue = constructorParameter.getValue();
        Map<String, Value> mapFieldsToAdd = new LinkedHashMap<>();
        // The content must be either a static factory result or a NewInstanceContent. Any other
        // content type makes the cast below throw ClassCastException.
        if (constructorParameterValue.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
            parameterExercisedList = staticMethodReturnContent.getParameters();
            propertiesMap = staticMethodReturnContent.getPropertiesMap();
        } else {
            NewInstanceContent nic = (NewInstanceContent) constructorParameterValue.getContent();
            parameterExercisedList = nic.getParameters();
            propertiesMap = nic.getPropertiesMap();
        }

        // Argument names key the map in encounter order. A repeated name keeps its first position
        // but takes the later value.
        parameterExercisedList.forEach(p -> {
            mapFieldsToAdd.put(p.getName(), p.getValue());
        });


        // Properties go in after the arguments. A property with the same name as an argument
        // replaces its value: argument repo followed by property repo leaves the property's Value
        // in the first slot.
        mapFieldsToAdd.putAll(propertiesMap);

        return mapFieldsToAdd;
    }
}
