/*
 * Adds one INPUT parameter per argument of an external call, at most once per method signature,
 * using the processed-signature set held by the shared info object. Each argument value is copied
 * first. The array, THIS and input stream adjustments therefore change only the copy, not the
 * dependency's own values.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyInputParameterUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;

import java.util.List;
import java.util.Set;

public class InputInputParameterExtractor {

	public void extractInputs(ExternalCallDependency externalCallDependency, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
		MethodCallInfo methodCallInfo = externalCallDependency.getMethod();
		Set<String> inputMethodsProcessed = inputParameterExtractorInfo.getInputMethodProcessed();
		// A signature already in the set is skipped entirely; a new one is recorded only after all
		// its parameters are added.
		if (!inputMethodsProcessed.contains(methodCallInfo.getSignature())) {
			methodCallInfo.getParameters().forEach(param -> {
				Value paramValue = param.getValue().copy();
				updateValueTypeForArray(paramValue);
				DependencyInputParameterUtil.handleIxnevioTypeTHIS(paramValue, inputParameterExtractorInfo);
				handleIxnevioTypeInputStream(paramValue);
				inputParameterList.add(new InputParameter(InputParameterType.INPUT, param.getName(), null, List.of(), inputParameterExtractorInfo.fillUuidIfNull(paramValue), null, null));
			});
			inputMethodsProcessed.add(methodCallInfo.getSignature());
		}
	}

	private void handleIxnevioTypeInputStream(Value paramValue) {
		if (paramValue.getContent() instanceof InputStreamContent isc) {
			// Array-typed values among the stream content's parameters are copied into its values.
			// All other parameters are dropped when the list is cleared, and both the stream class
			// and the value type become java.io.InputStream.
			isc.getParameters().forEach(it -> {
				Value ispValue = it.getValue().copy();
				if (ispValue.getIxnevioType() == IxnevioType.ARRAY) {
					isc.getValues().add(ispValue);
				}
			});
			isc.setInputStreamClass("java.io.InputStream");
			paramValue.setValueType("java.io.InputStream");
			isc.getParameters().clear();
		}
	}

	private void updateValueTypeForArray(Value param) {
		if (param.getIxnevioType() == IxnevioType.ARRAY &&
				param.getSuggestedContent() instanceof ArrayContent ac) {
			// Elements of a suggested array get the type derived by TypeUtil.arrayType and the
			// array's generic type, but only where their own is null.
			String paramValueType = TypeUtil.arrayType(param.getValueType());
			ac.getValues().forEach((k, v) -> {
				if (v.getValueType() == null) {
					v.setValueType(paramValueType);
				}
				if (v.getGenericValueType() == null && param.getGenericValueType() != null) {
					v.setGenericValueType(param.getGenericValueType());
				}
			});
		}
	}

}
