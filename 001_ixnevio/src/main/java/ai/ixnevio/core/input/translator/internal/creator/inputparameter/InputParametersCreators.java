/*
 * Turns a test's YAML variables into the list of input parameters for that test. The public entry
 * point first caches uuid/type pairs in the context and sorts the variables into categories:
 * method inputs, mocked fields, static mocks, static real calls and mocks with fields. It then
 * translates every variable into a value and passes each category to a creator. Category lists go
 * through the ordered creator chain. Internal mock expressions, state verification and the result
 * go to dedicated injected creators, chosen by which toInputParameters overload the argument types
 * select.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.MethodTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableCreators;
import ai.ixnevio.core.input.yaml.TestYAML;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Contain all the creators responsible for translating from Yaml values to Input Parameter.
 */
@Singleton
public class InputParametersCreators {

    @Inject
    private VariableCreators variableCreators;

    @Inject
    protected MethodTranslator methodTranslator;

    @Inject
    private InputParameterInternalCreator internalCreator;

    @Inject
    private InputParameterCreatorForRelatedLocalVariable inputParameterCreatorForRelatedLocalVariable;

    @Inject
    private InputParameterStateVerificationCreator stateVerificationCreator;

    @Inject
    private InputParameterResultCreator resultInputParameterCreator;

    /**
     * NOTE: Need to keep the order of creators in this specific way so that conditions
     * will not collide; the first creator that applies to a variable is used.
     */
    private final List<InputParameterCreatorBase> creators = List.of(
            DependencyInjector.getInstanceFromInjector(InputParameterMockCreator.class),
            DependencyInjector.getInstanceFromInjector(InputParameterRealCallStaticCreator.class),
            DependencyInjector.getInstanceFromInjector(InputParameterDefaultCreator.class)
    );

    public List<InputParameter> toInputParameters(TranslatorContext context, List<VariableYAML> variables, TestYAML testYAML, String resultName) {

        // Type pairs are cached before any value translation because variable creators read that
        // cache by variable name in apply and toValue; for example, the basic creator reads it to
        // decide which type to cast to.
        List<UuidTypePair> uuidType = variableCreators.toUuidTypePair(context, variables);
        uuidType.forEach(ut -> context.getUuidTypeCache().add(uuidType));

        // Looked up before any translation work, so a missing result variable fails early with an
        // IllegalArgumentException.
        VariableYAML result = getResultVariable(variables, testYAML.getName(), resultName);

        // Only mock variables whose name is a known field become FIELD parameters; a non-mock
        // variable with a field name is left out. Categories can overlap: a mocked field that has
        // field stubs also appears in mocksWithFields and yields a FIELD_ACCESS parameter too.
        List<VariableYAML> fields = variables.stream()
                .filter(variable -> context.getFields().contains(variable.getName()) && variable instanceof VariableMockYAML)
                .toList();

        List<VariableYAML> inputs = variables.stream()
                .filter(variable -> context.getParameters().contains(variable.getName()))
                .toList();

        // A name such as "Foo.class.real" does not end with ".class", so this list and
        // staticRealCalls never share a variable, even though both map to STATIC.
        List<VariableYAML> staticMocks = variables.stream()
                .filter(variable -> StringUtils.endsWith(variable.getName(), ".class"))
                .toList();

        List<VariableYAML> staticRealCalls = variables.stream()
                .filter(variable -> StringUtils.endsWith(variable.getName(), ".class.real"))
                .toList();

        List<VariableYAML> mocksWithFields = variables.stream()
                .filter(this::isMockVariableWithFields)
                .toList();

        // Translate all variables into values before creating the input parameters
        variableCreators.toValue(context, variables);


        List<InputParameter> inputsInputParameters = toInputParameters(context, variables, inputs, InputParameterType.INPUT);
        List<InputParameter> fieldsInputParameters = toInputParameters(context, variables, fields, InputParameterType.FIELD);
        List<InputParameter> staticMocksInputParameters = toInputParameters(context, variables, staticMocks, InputParameterType.STATIC);
        List<InputParameter> staticRealCallsInputParameters = toInputParameters(context, variables, staticRealCalls, InputParameterType.STATIC);
        List<InputParameter> fieldAccessInputParameters = toInputParameters(context, variables, mocksWithFields, InputParameterType.FIELD_ACCESS);

        // A list of strings as the third argument selects the overload that delegates to the
        // internal creator.
        List<InputParameter> internalInputParameters = toInputParameters(context, variables, testYAML.getTargetMockExpressions());

        List<InputParameter> stateVerificationInputParameters = toInputParameters(context, variables, testYAML.getAlteredFields(), testYAML.getAlteredVariables());
        // A single VariableYAML as the third argument selects the overload that delegates to the
        // result creator.
        List<InputParameter> resultInputParameter = toInputParameters(context, variables, result);

        // The join order is the order of the returned parameters: inputs, fields, static mocks,
        // static real calls, field accesses, internal mocks, state verifications, then the result.
        return CollectionsUtil.joinLists(
                inputsInputParameters,
                fieldsInputParameters,
                staticMocksInputParameters,
                staticRealCallsInputParameters,
                fieldAccessInputParameters,
                internalInputParameters,
                stateVerificationInputParameters,
                resultInputParameter
        );
    }

    /**
     * An empty field list keeps a mock out of the FIELD_ACCESS category.
     */
    boolean isMockVariableWithFields(VariableYAML variable) {
        return variable instanceof VariableMockYAML variableMockYAML &&
                !variableMockYAML.getFields().isEmpty();
    }

    /**
     * Takes the first variable whose name equals resultName, so later duplicates are ignored.
     * Objects.equals lets a null resultName match a variable whose name is null. When nothing
     * matches, an IllegalArgumentException naming the test is thrown.
     */
    VariableYAML getResultVariable(List<VariableYAML> variables, String testName, String resultName) {
        return variables.stream()
                .filter(it -> Objects.equals(it.getName(), resultName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Variable result was not found for testName " +
                        testName + " with name " + resultName));
    }

    /**
     * Creates the input parameters for the given variables using the first creator that applies to each one.
     */
    public List<InputParameter> toInputParameters(TranslatorContext context, List<VariableYAML> allVariables, List<VariableYAML> variables, InputParameterType type) {
        // A variable that no creator accepts adds nothing and raises no error; the accepting
        // creator may add several parameters for one variable.
        List<InputParameter> inputParameters = new ArrayList<>();
        for (VariableYAML variable : variables) {
            for (InputParameterCreatorBase creator : creators) {
                if (creator.apply(context, variable)) {
                    inputParameters.addAll(creator.toInputParameter(context, allVariables, variable, type));
                    break;
                }
            }

        }

        return inputParameters;
    }


    /**
     * Creates the input parameters for the result variable.
     */
    List<InputParameter> toInputParameters(TranslatorContext context, List<VariableYAML> allVariables, VariableYAML result) {
        return resultInputParameterCreator.toInputParameter(context, allVariables, result);
    }

    /**
     * Creates the state verification input parameters for the altered fields and variables.
     */
    List<InputParameter> toInputParameters(TranslatorContext context, List<VariableYAML> allVariables, List<String> alteredFields, List<String> alteredVariables) {
        return stateVerificationCreator.toInputParameters(context, allVariables, alteredFields, alteredVariables);
    }

    /**
     * Creates the input parameters for the internal mock expressions of the test.
     */
    List<InputParameter> toInputParameters(TranslatorContext context, List<VariableYAML> allVariables, List<String> mockExpressions) {
        return internalCreator.toInputParameter(context, allVariables, mockExpressions);
    }


    /**
     * Returns the constructor input parameter together with the input parameters related to
     * the mock values it uses.
     */
    public List<InputParameter> getAllInputParameterRelatedToConstructor(TranslatorContext context, List<VariableYAML> allVariables, InputParameter constructor) {
        // Only values of type MOCK among the constructor value's getAllValues trigger a lookup,
        // and each uuid's related parameters are flattened into one list.
        List<InputParameter> inputParameterListRelated =
                constructor.getValue().getAllValues().stream().filter(v -> v.getIxnevioType() == IxnevioType.MOCK)
                        .map(v -> inputParameterCreatorForRelatedLocalVariable.createRelatedInputParameterForUuid(context, allVariables, v.getUuid()))
                        .flatMap(Collection::stream).toList();
        // The constructor parameter comes first, followed by the related parameters in the order
        // their mock values were found.
        return ListUtils.union(List.of(constructor), inputParameterListRelated);
    }

}
