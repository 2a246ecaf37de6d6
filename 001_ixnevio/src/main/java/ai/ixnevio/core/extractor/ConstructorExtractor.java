/*
 * Resolves which constructor or static factory of the source class built the test's target object.
 * It reads the input parameter named "constructor", turns its content into a method name and
 * parameter type list, and looks that up in the shared method metadata cache. It then returns the
 * source class model's first constructor entry whose metadata matches.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import java.util.List;
import java.util.Objects;

public class ConstructorExtractor {

	/**
	 * Returns null when there is no "constructor" parameter, or when its content is neither a new
	 * instance nor a static method return.
	 */
	public MethodCallInfo extract(InputParameterExtractorInfo inputParameterExtractorInfo, List<InputParameter> inputParameters) {
		InputParameter constructorInputParam = getConstructorInputParameter(inputParameters);
		if (constructorInputParam == null) {
			return null;
		}
		Value value = constructorInputParam.getValue();
		Content contentValue = value.getContent();
		String methodName;
		List<String> parameterTypes;
		// A new instance maps to the bytecode constructor name "<init>"; a static factory keeps
		// its own method name.
		if (contentValue instanceof NewInstanceContent nic) {
			methodName = "<init>";
			parameterTypes = nic.getParameterTypes();
		} else if (contentValue instanceof StaticMethodReturnContent staticMethodReturnContent) {
			methodName = staticMethodReturnContent.getMethod();
			parameterTypes = staticMethodReturnContent.getParameterTypes();
		} else {
			return null;
		}
		String sourceClassName = inputParameterExtractorInfo.getSourceClassModel().getFullClassName();
		MethodMetadata methodMetadataFromConstructor = MethodMetadataExtractorCache.getInstance()
				.getMethodMetadataAllowingInheritedParamTypes(sourceClassName, methodName, parameterTypes);
		// Each candidate is looked up by its own name and parameter types with the flag false, and
		// the first whose metadata equals the lookup above is returned.
		return inputParameterExtractorInfo.getSourceClassModel().getConstructors().stream()
				.filter(it -> Objects.equals(methodMetadataFromConstructor, MethodMetadataExtractorCache.getInstance().getMethodMetadata(sourceClassName, it.getName(), it.getParameterTypes(), false))
				)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Matches the exact name "constructor" given by ConstructorInputParameterExtractor; the first
	 * match wins.
	 */
	public static InputParameter getConstructorInputParameter(List<InputParameter> inputParameters) {
		return inputParameters.stream()
				.filter(it -> "constructor".equals(it.getName()))
				.findFirst()
				.orElse(null);
	}

}
