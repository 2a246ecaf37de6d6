/*
 * Translates a path between its extracted input parameters and its YAML test description, in both
 * directions. Going to YAML, it first marks mocks whose recorded type differs from the declared
 * parameter type or collection element type. It then pulls out the constructor (or static factory)
 * parameter and the result parameter, and lets VariablesHandler turn the rest into variables,
 * target fields and altered-state strings for a TestYAML. Going from YAML, it stores the method
 * parameter names on the context and fills the context's uuid/type cache before any input
 * parameter is created. It then prepends the parameters tied to the target constructor. Both
 * directions begin with context.startPathConversion and clear a context slot before returning.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInfoParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.creator.inputparameter.InputParametersCreators;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableWithFieldsCreator;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.TestYAML;
import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;
import ai.ixnevio.core.input.yaml.variables.deserializer.VariableYAMLWithFieldsDeserializerHandler;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class PathInputParameterTranslator {

    @Inject
    private ConstructorTranslator constructorTranslator;
    @Inject
    private InputParametersCreators inputParametersCreators;
    @Inject
    private FailureReasonTranslator failureReasonTranslator;
    @Inject
    private BranchTranslator branchTranslator;
    @Inject
    private MethodTranslator methodTranslator;
    @Inject
    private MockedStaticClassTranslator mockedStaticClassTranslator;

    /**
     * Throws IllegalArgumentException when the path has no input parameters or no RESULT
     * parameter. Mocks are marked before the constructor signature and any variable are built, so
     * the marked uuids are already on the context when those steps run.
     */
    public TestYAML convert(TranslatorContext context, MethodInfo method, PathInputParameters path, String resultName) {
        context.startPathConversion();
        VariablesHandler variablesHandler = VariablesHandler.getInstance();
        List<InputParameter> importantInputParameters = path.getInputParametersAsNewList();
        if (importantInputParameters.isEmpty()) {
            throw new IllegalArgumentException("The path " + path.getTestPathName() + " does not have any inputParameters");
        }
        // The context holds the complete list, constructor and result included, for the duration
        // of this conversion; it is reset to null just before returning.
        context.setAllInputParameters(importantInputParameters);

        // A working copy, because the constructor and result are removed from it below while the
        // context keeps the full list.
        List<InputParameter> inputParameters = new ArrayList<>(importantInputParameters);
        // Only the first CONSTRUCTOR or STATIC_FACTORY_METHOD parameter is treated as the
        // constructor; any later one stays in the working list.
        InputParameter constructor = inputParameters.stream()
                .filter(i -> List.of(InputParameterType.CONSTRUCTOR, InputParameterType.STATIC_FACTORY_METHOD).contains(i.getType()))
                .findFirst().orElse(null);
        fillMockValuesNeedClassName(context, method, path);
        String constructorStr = null;
        if (constructor != null) {
            inputParameters.remove(constructor);
            constructorStr = constructorTranslator.toConstructorYamlSignature(context, constructor, path.getConstructorExceptions());
        }
        List<String> targetMockExpression = variablesHandler.createTargetMockExpressions(context, inputParameters);
        InputParameter result = inputParameters.stream()
                .filter(i -> i.getType() == InputParameterType.RESULT)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("The path " + path.getTestPathName()
                        + " does not have the result inputParameter"));

        // The result is taken out so that the input, variable and altered-state steps below never
        // see it; addResult handles it separately under resultName.
        inputParameters.remove(result);
        // Inputs go first, together with their name-to-uuid reference variables; the next line
        // passes true so those INPUT parameters are skipped instead of processed twice. Because
        // the handler's set keeps insertion order, this call order decides the order of variables
        // in the YAML.
        variablesHandler.addInputs(context, inputParameters);
        inputParameters.forEach(ip -> variablesHandler.add(context, ip, true));
        List<String> targetFields = variablesHandler.addConstructor(context, constructor);
        variablesHandler.addResult(context, result, resultName);
        List<String> alteredFields = variablesHandler.createAlteredFields(context, inputParameters);
        List<String> alteredVariables = variablesHandler.createAlteredVariables(context, inputParameters);
        TestYAML testYAML = new TestYAML(path.getTestPathName(), constructorStr,
                path.isDisabled(), targetMockExpression, targetFields, new ArrayList<>(variablesHandler.getVariables()),
                alteredFields, alteredVariables,
                branchTranslator.toBranchYamlList(path.getBranches()),
                failureReasonTranslator.toTestFailureYaml(path.getFailureReason()),
                mockedStaticClassTranslator.toYaml(context.getImportsHandler(), path.getMockedStaticClassesWithCallRealMethods()));
        context.setAllInputParameters(null);
        return testYAML;
    }

    /**
     * Checks method parameters first, then mock elements inside collections. Both checks only add
     * uuids to the context's set of mocks that need a class name.
     */
    void fillMockValuesNeedClassName(TranslatorContext context, MethodInfo method, PathInputParameters path) {
        treatMocksAsInputs(context, method, path);
        treatMocksAsCollectionValues(context, path);
    }

    /**
     * Uses a fresh list from the path, so constructor and result values are scanned too. Only
     * COLLECTION values with non-empty CollectionContent are inspected. Each MOCK element is
     * compared with the class and generic parts that ClassUtil.extractClassAndGeneric splits out
     * of the collection's generic value type.
     */
    private void treatMocksAsCollectionValues(TranslatorContext context, PathInputParameters path) {
        path.getInputParametersAsNewList().forEach(inputParameter -> inputParameter.getAllValues().stream()
                .filter(v -> {
                    if (v.getIxnevioType() == IxnevioType.COLLECTION) {
                        Content content = v.getContent();
                        if (content instanceof CollectionContent collectionContent && !collectionContent.getValues().isEmpty()) {
                            return true;
                        }
                    }
                    return false;
                })
                .forEach(v -> {
                    CollectionContent collectionContent = (CollectionContent) v.getContent();
                    collectionContent.getValues()
                            .stream()
                            .filter(value -> value.getIxnevioType() == IxnevioType.MOCK)
                            .forEach(value -> {
                                ImmutablePair<String, String> pairType = ClassUtil.extractClassAndGeneric(v.getGenericValueType());
                                fillMockValuesNeedClassName(context, value, pairType.getLeft(), pairType.getRight());
                            });
                }));
    }

    /**
     * Each method parameter is matched by name to the first INPUT parameter of the path;
     * parameters with no match are skipped.
     */
    private void treatMocksAsInputs(TranslatorContext context, MethodInfo method, PathInputParameters path) {
        method.getParameters().forEach(p -> {
            InputParameter inputParameter = path.findParameterByTypeAndName(InputParameterType.INPUT, p.getName())
                    .stream().findFirst().orElse(null);
            if (inputParameter != null) {
                Value inputParameterValue = inputParameter.getValue();
                String parameterType = p.getType();
                String genericParameterType = p.getGenericType();
                fillMockValuesNeedClassName(context, inputParameterValue, parameterType, genericParameterType);
            }
        });
    }

    /**
     * A MOCK value is marked when its value type differs from the declared type, or when it
     * carries a generic type that differs from the declared one. For example, a mock of type
     * "Impl" passed to a parameter of type "Iface" is marked. A mock with equal value type and a
     * null generic type is not marked, and non-mock values never are.
     */
    void fillMockValuesNeedClassName(TranslatorContext context, Value inputParameterValue, String parameterType, String genericType) {
        String inputParameterValueGenericValueType = inputParameterValue.getGenericValueType();
        if (inputParameterValue.getIxnevioType() == IxnevioType.MOCK &&
                (!Objects.equals(inputParameterValue.getValueType(), parameterType) ||
                        (inputParameterValueGenericValueType != null && !Objects.equals(inputParameterValueGenericValueType, genericType)))) {
            context.getMockValuesNeedClassName().add(inputParameterValue.getUuid());
        }
    }

    /**
     * The constructor steps run only when the test's target is not blank. The constructor-related
     * input parameters are inserted at index 0, so they come before the parameters built from the
     * variables.
     */
    public PathInputParameters convert(TranslatorContext context, PairMethodInfoResultName methodInfoPair, TestYAML test) {
        context.startPathConversion();
        List<InputParameter> inputParameters = buildInputParameters(context, methodInfoPair, test);
        String constructorStr = null;
        List<String> constructorExceptions = List.of();
        if (StringUtils.isNotBlank(test.getTarget())) {
            constructorStr = constructorTranslator.convertFromConstructorYamlSignatureToModelSignature(context, test.getTarget());
            InputParameter constructorInputParameter = constructorTranslator.convertYamlSignatureToConstructorInputParameter(context, test.getTarget(), test.getTargetFields());
            constructorExceptions = constructorTranslator.convertFromConstructorYamlSignatureToConstructorExceptions(context, test.getTarget());
            if (constructorInputParameter != null) {
                inputParameters.addAll(0, inputParametersCreators.getAllInputParameterRelatedToConstructor(context, test.getVariables(), constructorInputParameter));
            }
        }
        // Clears the parameter names stored by buildInputParameters, which this conversion no
        // longer needs.
        context.setParameters(null);
        return new PathInputParameters(test.getName(), constructorStr, constructorExceptions, inputParameters,
                test.isDisabled(),
                failureReasonTranslator.toPathFailureReason(test.getFailureReason()),
                branchTranslator.toBranchExpressionList(test.getBranches()),
                mockedStaticClassTranslator.fromYaml(context.getImportsHandler(), test.getMockedStaticClassesWithCallRealMethods()));
    }

    /**
     * The parameter names and the uuid cache must be on the context before the creators run, which
     * is why they are set first here.
     */
    List<InputParameter> buildInputParameters(TranslatorContext context, PairMethodInfoResultName methodInfoPair, TestYAML test) {
        List<VariableYAML> variables = new ArrayList<>(test.getVariables());
        Set<String> parameterNames = methodInfoPair.getMethodInfo().getParameters().stream()
                .map(MethodInfoParameter::getName)
                .collect(Collectors.toSet());
        context.setParameters(parameterNames);
        buildUuidCache(context, methodInfoPair, test);
        return new ArrayList<>(inputParametersCreators.toInputParameters(context, variables, test, methodInfoPair.getResultName()));
    }

    /**
     * Throws IllegalArgumentException unless the test has a VariableReferenceYAML named like the
     * result. Cache entries are added in this order: target field stubs, constructor parameters,
     * type field pairs, method parameters with their referred variables, the result's referred
     * variable, then target mock expressions. addVariableReferred only fills referred variables
     * not cached yet, so earlier sources take precedence there.
     */
    void buildUuidCache(TranslatorContext context, PairMethodInfoResultName methodInfoPair, TestYAML test) {
        VariableReferenceYAML resultRefYAML = test.getVariables().stream()
                .filter(variable -> Objects.equals(variable.getName(), methodInfoPair.getResultName()) && variable instanceof VariableReferenceYAML)
                .findFirst().map(VariableReferenceYAML.class::cast)
                .orElseThrow(() -> new IllegalArgumentException("The test " + test.getName()
                        + " does not have a result reference variable with name " + methodInfoPair.getResultName()));

        List<ExtractedDeclaration> constructorParameters = constructorTranslator.extractParametersDeclaration(test.getTarget());

        List<FieldStubYAML> targetFieldStubYAMLS = test.getTargetFields().stream()
                .map(VariableYAMLWithFieldsDeserializerHandler::getFieldStubYAMLFromFieldExpressionText)
                .filter(Objects::nonNull)
                .toList();

        context.getUuidTypeCache().add(VariableWithFieldsCreator.createUuidTypePairFromFields(context, targetFieldStubYAMLS));
        constructorParameters.forEach(p -> {
            // Constructor parameter and field types are resolved to full names through the imports
            // handler, while method parameter types below are cached as given by MethodInfo.
            String fullType = context.getImportsHandler().get(p.getExtractedType().getType());
            String fullGenericType = context.getImportsHandler().getGenericType(p.getExtractedType().getGenericType());
            context.getUuidTypeCache().add(new UuidTypePair(p.getUuid(), fullType, fullGenericType));
        });
        context.getTypeFieldPairs().forEach(f -> {
            String fullType = context.getImportsHandler().get(f.getType());
            String fullGenericType = context.getImportsHandler().getGenericType(f.getGenericType());
            context.getUuidTypeCache().add(new UuidTypePair(f.getField(), fullType, fullGenericType));
        });

        MethodInfo methodInfo = methodInfoPair.getMethodInfo();
        methodInfo.getParameters().forEach(p -> {
            context.getUuidTypeCache().add(new UuidTypePair(p.getName(), p.getType(), p.getGenericType()));
            addVariableReferred(context, test, p);
        });
        // The variable the result reference points to is typed with the method's return type and
        // generic return type.
        context.getUuidTypeCache().add(new UuidTypePair(resultRefYAML.getReferredVariable(),
                methodInfo.getReturnType(), methodInfo.getGenericReturnType()));
        context.getUuidTypeCache().add(test.getTargetMockExpressions().stream()
                .map(me -> methodTranslator.toUuidTypePair(context, me))
                .flatMap(Collection::stream)
                .toList());
    }

    /**
     * If the test has a reference variable named like the parameter, the referred variable gets
     * the parameter's type, but only when the cache holds no entry for it. For example, parameter
     * "input" referring to "v1" caches v1 with the parameter type, unless a constructor parameter
     * or field already typed v1.
     */
    void addVariableReferred(TranslatorContext context, TestYAML test, MethodInfoParameter p) {
        VariableYAML variableYAML = test.getVariables().stream()
                .filter(variable -> p.getName().equals(variable.getName()) && variable instanceof VariableReferenceYAML)
                .findFirst()
                .orElse(null);
        if (variableYAML instanceof VariableReferenceYAML variableReferenceYAML) {
            if (context.getUuidTypeCache().get(variableReferenceYAML.getReferredVariable()).isNullValue()) {
                context.getUuidTypeCache().add(new UuidTypePair(variableReferenceYAML.getReferredVariable(), p.getType(), p.getGenericType()));
            }
        }
    }
}
