/*
 * Asks an LLM for input values for one execution path of a method and caches the answers.
 * fillParameters first rejects paths with evaluated internal-method instructions or parameters of
 * unsupported types. requestLlmValues then builds a rewritten, renamed compilation unit and
 * collects the INPUT parameters with their renamed identifiers. It sends source and parameters to
 * LLMApiService, maps the response back through the same rename map, and stores each value in
 * LLMResultCache.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.llm.prompt.LLMApiService;
import ai.ixnevio.core.llm.prompt.PromptType;
import ai.ixnevio.core.llm.util.MapRemapUtil;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMValueFiller {
	private static final Logger LOG = LoggerFactory.getLogger(LLMValueFiller.class);

	/**
	 * NOT_USED means the LLM was not consulted or there was nothing to solve. FAILED means the
	 * unit could not be built or the response was empty. SUCCESS means a non-empty response was
	 * received.
	 */
	public enum LLMValueFillerResult {
		NOT_USED,
		SUCCESS,
		FAILED
	}

	private final ClassLoader classLoader;

	public LLMValueFiller(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Ixnevio types that a parameter's raw type and each of its generic arguments must map to for
	 * the LLM path to be attempted.
	 */
	List<IxnevioType> supportedTypes = List.of(
			IxnevioType.BASIC,
			IxnevioType.COLLECTION,
			IxnevioType.ENUM,
			IxnevioType.ARRAY,
			IxnevioType.PAIR,
			IxnevioType.STATIC,
			IxnevioType.VOID,
			IxnevioType.STRING_BUILDER);

	/**
	 * The evaluated-instructions check runs before the type check, so a path failing both logs
	 * only the first warning.
	 */
	public LLMValueFillerResult fillParameters(ClassModel model, PathInputParameters parameters, Path path, String methodSignature) {
		if (hasEvaluatedInstructions(path)) {
			LOG.warn("LLM Currently do not support internal methods with instructions evaluated");
			return LLMValueFillerResult.NOT_USED;
		} else if (hasUnsupportedParameter(path.getParameters())) {
			LOG.warn("At-least one input parameter for method: " + methodSignature + " is not supported");
			return LLMValueFillerResult.NOT_USED;
		}

		return requestLlmValues(model, parameters, path, methodSignature);
	}

	/**
	 * True if any parameter's raw type, or any class named in its generic type, is unsupported; a
	 * List<Foo> parameter is rejected when either List or Foo maps outside supportedTypes. An
	 * empty parameter list yields false.
	 */
	private boolean hasUnsupportedParameter(List<ParameterInfo> parameters) {
		return parameters.stream().anyMatch(pi -> {
			String rawValueType = pi.getValue().getValueType();
			List<String> genericClasses = ClassUtil.extractGenericsClasses(pi.getValue().getGenericValueType());
			return !isSupportedType(rawValueType) ||
					genericClasses.stream().anyMatch(gc -> !isSupportedType(gc));
		});
	}

	private boolean isSupportedType(String rawType) {
		// A null type name counts as unsupported.
		if (rawType == null) {
			return false;
		}

		return supportedTypes.contains(IxnevioType.getIxnevioType(classLoader, rawType));
	}

	/**
	 * Scans every dependency of every path instruction and stops at the first InternalMethodCall
	 * whose instructions were evaluated.
	 */
	private boolean hasEvaluatedInstructions(Path path) {
		for (PathInstruction pi : path.getPathInstructions()) {
			for (Dependency dep : pi.getDependencies()) {
				if (dep instanceof InternalMethodCall) {
					InternalMethodCall imc = (InternalMethodCall) dep;
					if (imc.isInstructionsWereEvaluated()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public LLMValueFillerResult requestLlmValues(ClassModel model, PathInputParameters inputParametersContainer,
			Path path, String methodSignature) {
		ClassInformation ci = model.getClassInformation();
		String methodName = findMethodName(ci.getMethods(), methodSignature);

		MethodUnitBuilder methodUnitBuilder = new MethodUnitBuilder(path, model, methodSignature, classLoader);
		// Filled by buildCompilationUnit with the rename mapping; collectInputParams and
		// MapRemapUtil both read it afterwards, so it must not be replaced between those calls.
		HashMap<String, String> customMap = new HashMap<>();

		CompilationUnit cu = methodUnitBuilder.buildCompilationUnit(customMap);
		if (cu == null) {
			LOG.error("Unable to create compilation unit for method: {}", methodName);
			return LLMValueFillerResult.FAILED;
		}

		List<Pair<Pair<String, String>, String>> inputParams = collectInputParams(inputParametersContainer, customMap);
		if (inputParams.isEmpty()) {
			LOG.info("Empty Input Parameter List Nothing here to be solved by LLM");
			return LLMValueFillerResult.NOT_USED;
		}

		String processesMethod = unitToSource(cu);
		LOG.debug("LLM Method Code as String: " + processesMethod);

		String pathId = path.getId();
		LLMApiService llmApiService = new LLMApiService(classLoader);

		LOG.info("Calling LLM to resolve values for class: [{}] method: [{}]", ci.getCompleteName(),
				methodSignature);
		Map<String, Object> valueMap = llmApiService.handleApiCallToLLM(processesMethod, inputParams,
				PromptType.INPUT_VALUES_PROMPT);
		valueMap = MapRemapUtil.remapValues(valueMap, customMap);

		// SUCCESS is returned for any non-empty response, even when storeResults stores nothing
		// because the path ids differ or no parameter name matches a key.
		if (!valueMap.isEmpty()) {
			storeResults(inputParametersContainer, valueMap, pathId, methodSignature, ci.getCompleteName());
			return LLMValueFillerResult.SUCCESS;
		} else {
			LOG.warn("Empty Response Map from LLM, Either no params to solve or response failed.");
			return LLMValueFillerResult.FAILED;
		}
	}

	/**
	 * Builds one entry per INPUT-type parameter: left is (raw type, generic type), right is the
	 * renamed identifier looked up by parameter name; a name absent from the map still adds an
	 * entry, with a null identifier.
	 */
	private List<Pair<Pair<String, String>, String>> collectInputParams(
			PathInputParameters pathInputParameters,
			HashMap<String, String> uuidToVariableNameMap) {
		List<Pair<Pair<String, String>, String>> inputParams = new ArrayList<>();
		for (InputParameter inputParameter : pathInputParameters.getInputParameters()) {
			if (inputParameter.getType() != InputParameterType.INPUT) {
				continue;
			}
			inputParams.add(Pair.of(
					Pair.of(inputParameter.getValue().getValueType(), inputParameter.getValue().getGenericValueType()),
					uuidToVariableNameMap.get(inputParameter.getName())));
		}
		return inputParams;
	}

	private String unitToSource(CompilationUnit cu) {
		// findAll includes the root node itself, so for a plain unit the text is its printed
		// source followed by one line separator.
		List<CompilationUnit> cUnits = cu.findAll(CompilationUnit.class);
		if (cUnits.isEmpty()) {
			LOG.error("No CompilationUnits found in the provided CompilationUnit");
			return null;
		}
		StringBuilder sourceCode = new StringBuilder();
		for (CompilationUnit cUnit : cUnits) {
			sourceCode.append(cUnit.toString());
			sourceCode.append(System.lineSeparator());
		}

		return sourceCode.toString();
	}

	private String findMethodName(List<MethodInformation> methods, String methodSignature) {
		for (MethodInformation methodInformation : methods) {
			if (methodInformation.getSignature().equals(methodSignature)) {
				return methodInformation.getName();
			}
		}

		return null;
	}

	private void storeResults(PathInputParameters pathInputParameters, Map<String, Object> result, String pathId, String methodSignature, String className) {
		if (pathId.equals(pathInputParameters.getPathId())) {
			storeParameterValues(result, pathInputParameters, pathId, className, methodSignature);
		}
	}

	private void storeParameterValues(Map<String, Object> result, PathInputParameters pathInputParameters, String pathId, String className, String methodSignature) {
		for (InputParameter inputParameter : pathInputParameters.getInputParameters()) {
			String variable = inputParameter.getName();
			// Results are looked up by input parameter name, while the cache key prefers the
			// value's UUID and falls back to that name when the UUID is null.
			if (result.containsKey(variable)) {
				LLMResultCache.store(className,
						pathId,
						inputParameter.getValue().getUuid() != null ? inputParameter.getValue().getUuid()
								: inputParameter.getName(),
						result.get(variable),
						methodSignature);
			}
		}
	}

}
