/*
 * Adds the class-level mock fields of MockFieldHandler, and then declares a mock field for each
 * argument passed when the object under test is constructed. For each path that has a constructor
 * input parameter, the arguments are read from either a static factory method result or a
 * new-instance expression. Each argument becomes a field statement named after the argument, with
 * a companion name ending in "Mock". A field is added only when no equal field statement is
 * already in the output.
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
import ai.ixnevio.core.generator.statements.MockFieldsStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;

import java.util.List;

public class ConstructorMockHandler extends MockFieldHandler {
    public ConstructorMockHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // The parent runs first, so its class-level fields are already in the list when the
        // contains check below looks for duplicates.
        super.process(testGenerationData, testOutputData);
        addConstructorMocks(testGenerationData, testOutputData);
    }

    private void addConstructorMocks(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (PathInputLevelGenerationData pathData : testGenerationData.getPathInputLevelGenerationData()) {
            // This is null for paths that have no constructor parameter, and those paths add
            // nothing.
            InputParameter constructorParameter = pathData.getInput().findConstructorParameter();

            if (constructorParameter != null) {
                for (ParameterExercised type : getExercisedParameters(constructorParameter)) {
                    // The final flag is passed as true; it is the flag that MockFieldHandler fills
                    // from its necessaryMockFieldsAtClassLevel result.
                    MockFieldsStatement mockFieldsStatement = new MockFieldsStatement(new FieldStateData(
                            type.getValue().getValueType(),
                            type.getValue().getGenericValueType(),
                            type.getName(),
                            type.getName() + "Mock",
                            true
                    ));
                    // This relies on MockFieldsStatement equality, so an argument that appears in
                    // several paths yields a single field.
                    if (!testOutputData.getFieldStatements().contains(mockFieldsStatement)) {
                        testOutputData.getFieldStatements().add(mockFieldsStatement);
                    }
                }
            }


        }
    }

    /**
     * Any content that is not a StaticMethodReturnContent is cast to NewInstanceContent, so any
     * other content kind fails with ClassCastException.
     */
    private List<ParameterExercised> getExercisedParameters(InputParameter constructorParameter) {

        Value value = constructorParameter.getValue();
        List<ParameterExercised> exercisedInTypes;
        if (value.getContent() instanceof StaticMethodReturnContent content) {
            exercisedInTypes = content.getParameters();
        } else {
            exercisedInTypes = ((NewInstanceContent) value.getContent()).getParameters();
        }
        return exercisedInTypes;
    }
}
