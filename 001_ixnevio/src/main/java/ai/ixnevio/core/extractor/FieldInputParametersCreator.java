/*
 * Builds one FIELD input parameter for each field of the class under test, in list order. A field
 * becomes a mock when the test class has a field of the same type whose value comes from a static
 * call named mock. Test class fields are grouped by the type string from SignatureUtil.getType,
 * and each match consumes one test field from its group. With two source fields of one type, they
 * pair with the first two test fields of that type, in order. Fields without such a match get a
 * null value.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldInputParametersCreator {

    private final InputParameterCreatorInfo inputParameterCreatorInfo;

    public List<InputParameter> getInputParameters() {
        final List<InputParameter> inputParameterList = new ArrayList<>();

        // The groups are collected into ArrayLists because getValue removes matched entries from
        // them.
        Map<String, List<FieldStackValue>> testClassFields = inputParameterCreatorInfo.getTestClassModel().getClassInformation().getFields().stream()
                .collect(Collectors.groupingBy(it -> SignatureUtil.getType(it.getClassType(), it.getGenericType()),
                        Collectors.mapping(it -> it, Collectors.toCollection(ArrayList::new))));
        inputParameterCreatorInfo.getSourceClassModel().getClassInformation().getFields().forEach(field -> {
            // The index is the parameter's position in this list: the first field gets 0, the next
            // 1, and so on.
            int index = inputParameterList.size();
            Value value = getValue(field, testClassFields);
            inputParameterList.add(new InputParameter(InputParameterType.FIELD, field.getReference(),
                    index, null, List.of(), value, null, null));
        });

        return inputParameterList;
    }

    private Value getValue(FieldStackValue sourceFieldValue, Map<String, List<FieldStackValue>> testClassFields) {
        String sourceType = SignatureUtil.getType(sourceFieldValue.getClassType(), sourceFieldValue.getGenericType());
        List<FieldStackValue> testFields = testClassFields.get(sourceType);
        Value sourceRealValue = null;
        if (testFields != null && !testFields.isEmpty()) {
            // The test field is consumed even if it turns out not to be a mock, so it cannot pair
            // with a later source field of the same type.
            FieldStackValue testField = testFields.remove(0);
            Value testRealValue = testField.getRealValue();
            if (testRealValue.getSuggestedContent() instanceof StaticMethodReturnContent) {
                StaticMethodReturnContent staticMethodReturnContent = (StaticMethodReturnContent) testRealValue.getSuggestedContent();
                // Only the method name is compared here; the class that declares the static method
                // is not checked.
                if (staticMethodReturnContent.getMethod().equals("mock")) {
                    // The result of copy() is retyped as MOCK, its suggested content is cleared,
                    // and the test field's reference becomes the mock name, so the source field's
                    // own value object is not modified.
                    sourceRealValue = sourceFieldValue.getRealValue().copy();
                    sourceRealValue.setIxnevioType(IxnevioType.MOCK);
                    sourceRealValue.setSuggestedContent(null);
                    sourceRealValue.setNameForMock(testField.getReference());
                }
            }
        }
        return sourceRealValue;
    }

    public FieldInputParametersCreator(InputParameterCreatorInfo inputParameterCreatorInfo) {
        this.inputParameterCreatorInfo = inputParameterCreatorInfo;
    }
}
