/*
 * Turns each source-class field that has a same-typed field in the test class into a FIELD input
 * parameter. Test fields are grouped by their full type string, generics included. Each matching
 * source field consumes the first remaining test field of that type, and takes that field's uuid
 * and mock name when its value is unknown or a mock.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FieldInputParametersExtractor {
	private final InputParameterExtractorInfo inputParameterExtractorInfo;

	public List<InputParameter> extract() {
		List<InputParameter> inputParameterList = new ArrayList<>();
		Map<String, List<FieldStackValue>> testClassFields = inputParameterExtractorInfo.getTestClassModel().getClassInformation().getFields().stream()
				.collect(Collectors.groupingBy(it -> SignatureUtil.getType(it.getClassType(), it.getGenericType()),
						Collectors.mapping(it -> it, Collectors.toCollection(ArrayList::new))));

		inputParameterExtractorInfo.getSourceClassModel().getClassInformation().getFields().forEach(
				field -> {
					// The check only asks whether the type key exists, so the parameter is still
					// added after that type's test fields are used up, and then carries a null
					// value.
					boolean isFieldUsed = checkIfFieldUsedInTestClass(field, testClassFields);
					if (isFieldUsed) {
						inputParameterList.add(new InputParameter(InputParameterType.FIELD, field.getReference(), null, List.of(), getValue(field, testClassFields), null, null));
					}
				}
		);

		return inputParameterList;
	}

	private boolean checkIfFieldUsedInTestClass(FieldStackValue field, Map<String, List<FieldStackValue>> testClassFields) {
		String fieldType = SignatureUtil.getType(field.getClassType(), field.getGenericType());
		return testClassFields.containsKey(fieldType);
	}

	private Value getValue(FieldStackValue sourceFieldStackValue, Map<String, List<FieldStackValue>> testClassFields) {
		String sourceType = SignatureUtil.getType(sourceFieldStackValue.getClassType(), sourceFieldStackValue.getGenericType());
		List<FieldStackValue> testFields = testClassFields.get(sourceType);
		Value sourceRealValue = null;
		Value sourceFieldValue = sourceFieldStackValue.getRealValue();
		if (testFields != null && !testFields.isEmpty()) {
			// Removing the test field pairs fields by position: with two source Foo fields and one
			// test Foo mock, the first gets a MOCK value and the second gets null.
			FieldStackValue testField = testFields.remove(0);
			Value testRealValue = testField.getRealValue();
			if (testRealValue != null &&
					List.of(IxnevioType.UNKNOWN, IxnevioType.MOCK).contains(testRealValue.getIxnevioType()) &&
					sourceFieldValue != null) {
				sourceRealValue = sourceFieldValue.copy();
				sourceRealValue.setIxnevioType(IxnevioType.MOCK);
				sourceRealValue.setSuggestedContent(null);
				sourceRealValue.setUuid(testRealValue.getUuid());
				sourceRealValue.setNameForMock(testRealValue.getNameForMock());
			}
		}
		// The uuid is filled on the source field's own value, not on the returned copy, so the
		// copy keeps the test field's uuid.
		inputParameterExtractorInfo.fillUuidIfNull(sourceFieldValue);
		return sourceRealValue;
	}

}
