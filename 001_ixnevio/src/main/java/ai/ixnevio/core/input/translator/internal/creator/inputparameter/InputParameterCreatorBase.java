/*
 * Defines the shared contract for creators that turn one parsed YAML variable into input
 * parameters. Subclasses answer apply to say whether they take a variable, and they build the list
 * in toInputParameter. To do that they share an injected method translator, the variable-to-value
 * converters, the parameter factory and the helper that finds related mock variables.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.MethodTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableCreators;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.List;

@SuppressWarnings("UnusedReturnValue")
public abstract class InputParameterCreatorBase {

    @Inject
    protected MethodTranslator methodTranslator;

    @Inject
    protected VariableCreators variableCreators;

    @Inject
    protected InputParameterCreatorFactory factory;

    @Inject
    protected InputParameterCreatorForRelatedLocalVariable inputParameterCreatorForRelatedLocalVariable;

    /**
     * Subclasses decide either by the variable's runtime class or by accepting every variable.
     */
    public abstract boolean apply(TranslatorContext context, VariableYAML variableYAML);

    /**
     * allVariables is passed along so that mocks tied to produced values can be looked up by name.
     */
    public abstract List<InputParameter> toInputParameter(final TranslatorContext context, final List<VariableYAML> allVariables, final VariableYAML variable, final InputParameterType type);

}
