package ai.ixnevio.core.llm.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.llm.DataTypeToVariableNamePair;
import ai.ixnevio.core.llm.LLMMethodParameter;
import ai.ixnevio.core.llm.LLMValueFiller;
import ai.ixnevio.core.llm.TypePair;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Strings;

@UtilityClass
@Slf4j
public class LLMValueUtil {

    /**
     * Each entry takes its id from the value's UUID, so two parameters sharing one Value get the
     * same id; order follows the input list.
     */
    public static <T extends ParameterExercised> List<LLMMethodParameter> createParametersListExercised(List<T> parameters) {
        return parameters.stream().map(parameterInfo -> new LLMMethodParameter(parameterInfo.getValue().getUuid(), parameterInfo.getName(), parameterInfo.getValue())).toList();
    }

    public static <T extends ParameterInfo> List<LLMMethodParameter> createParametersListInfo(List<T> parameters) {
        return parameters.stream().map(parameterInfo -> new LLMMethodParameter(parameterInfo.getValue().getUuid(), parameterInfo.getName(), parameterInfo.getValue())).toList();
    }

    /**
     * Return values have no variable name, so the name slot is null and only the value's UUID
     * identifies each entry.
     */
    public static List<LLMMethodParameter> createParametersListForMethodReturnValue(List<Value> methodReturnValueList) {
        return methodReturnValueList.stream().map(methodReturnValue -> new LLMMethodParameter(methodReturnValue.getUuid(), null, methodReturnValue)).toList();
    }

    /**
     * Joins owner and field with a hyphen, so owner "a1" and field "count" give "a1-count".
     */
    public static String getFieldValueUuid(String ownerUuid, String fieldName) {
        return Strings.concat(ownerUuid, "-", fieldName);
    }

    /**
     * Linear scan that returns the name of the first method whose source signature equals the
     * given one, or null when none matches or the list is empty.
     */
    public static String getMethodName(List<MethodInformation> methods, String sourceCodeMethodModelSignature) {
        for (MethodInformation methodInformation : methods) {
            if(Objects.equals(methodInformation.getSourceCodeSignature(), sourceCodeMethodModelSignature)) {
                return methodInformation.getName();
            }
        }
        return null;
    }

    /**
     * Prints every CompilationUnit that findAll returns, each followed by the platform line
     * separator, and returns null after logging an error when none is found.
     */
    public static String getMethodDeclaration(CompilationUnit compilationUnit) {
        List<CompilationUnit> compilationUnits = compilationUnit.findAll(CompilationUnit.class);
        if (compilationUnits.isEmpty()) {
            log.error("No CompilationUnits found in the provided CompilationUnit");
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (CompilationUnit cu : compilationUnits) {
            stringBuilder.append(cu.toString());
            stringBuilder.append(System.lineSeparator());
        }

        return stringBuilder.toString();
    }

    /**
     * True if any parameter's own type, or any generic argument type pulled from its generic type,
     * is unsupported; an empty list gives false.
     */
    public static boolean hasAnyUnSupportedInputParameter(List<LLMMethodParameter> pathInputParameters) {
        return pathInputParameters.stream().anyMatch(inputParameter -> {
            String valueType = inputParameter.getValue().getValueType();
            List<String> genericValueTypes = ClassUtil.extractGenericsClasses(inputParameter.getValue().getGenericValueType());
            return !isSupportedIxnevioTypeByLLM(valueType) || genericValueTypes.stream().anyMatch(genericValueType -> !isSupportedIxnevioTypeByLLM(genericValueType));
        });
    }

    /**
     * A null type is unsupported; otherwise the string is mapped to an IxnevioType and checked
     * against the filler's supported list.
     */
    public static boolean isSupportedIxnevioTypeByLLM(String valueType) {
        if(valueType == null) {
            return false;
        }
        return LLMValueFiller.supportedIxnevioTypeList.contains(IxnevioType.getIxnevioType(valueType));
    }

    /**
     * Callers that match entries by position depend on this order: method parameters come before
     * the target's construction arguments.
     */
    public static List<LLMMethodParameter> createParametersList(Path referencePath) {
        // Combine method parameters with the constructor arguments of the target object
        return Stream.concat(
            createParametersListInfo(referencePath.getParameters()).stream(),
            createParametersListExercised(referencePath.getTargetObject().getParametersToBuildTarget()).stream()
        ).toList();
    }

    /**
     * One pair per target-building argument, in the same order, each holding the value type, its
     * generic type and the argument name.
     */
    public static List<DataTypeToVariableNamePair> getConstructorDataTypeToVariableNamePairList(Path referencePath) {
        List<DataTypeToVariableNamePair> constructorInputParameterList = new ArrayList<>();

        List<ParameterExercised> parameterExercisedList = referencePath.getTargetObject().getParametersToBuildTarget();
        for(ParameterExercised parameterExercised: parameterExercisedList) {
            constructorInputParameterList.add(new DataTypeToVariableNamePair(new TypePair(parameterExercised.getValue()
                    .getValueType(), parameterExercised.getValue().getGenericValueType()), parameterExercised.getName()));
        }
        return constructorInputParameterList;
    }

    /**
     * Only INPUT parameters are kept; other parameter types are skipped.
     */
    public static List<DataTypeToVariableNamePair> getMethodDataTypeToVariableNamePairList(HashMap<String,
        String> obfuscationMap, PathInputParameters pathInputParameters) {
        List<DataTypeToVariableNamePair> methodInputParameterList = new ArrayList<>();
        for(InputParameter inputParameter: pathInputParameters.getInputParameters()) {
            if(inputParameter.getType() == InputParameterType.INPUT) {
                if (LLMUtil.getObfuscationOption()){
                    methodInputParameterList.add(new DataTypeToVariableNamePair(new TypePair(inputParameter.getValue().getValueType(),
                        inputParameter.getValue().getGenericValueType()), obfuscationMap.get(inputParameter.getName())));
                } else {
                    methodInputParameterList.add(new DataTypeToVariableNamePair(new TypePair(inputParameter.getValue().getValueType(),
                        inputParameter.getValue().getGenericValueType()), inputParameter.getName()));
                }
            }
        }
        return methodInputParameterList;
    }
}
