/*
 * Base for strategies that turn a YAML variable into input parameters: a subclass reports through
 * apply whether it handles a variable, and toInputParameter then builds the parameters. Subclasses
 * share the two Guice-injected collaborators and a helper that fills each parameter's fixed
 * fields.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.MethodTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableCreators;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.List;

public abstract class InputParameterCreator {

    /**
     * Guice fills these fields after construction, so they are still null inside a subclass
     * constructor.
     */
    @Inject
    protected MethodTranslator methodTranslator;

    @Inject
    protected VariableCreators variableCreators;
    public abstract boolean apply (TranslatorContext context, VariableYAML variableYAML);

    /**
     * Returns a list because one variable may yield several parameters; allVariables lets a
     * creator look at the other declared variables.
     */
    public abstract List<InputParameter> toInputParameter (TranslatorContext context, List<VariableYAML> allVariables,
                                                           VariableYAML variable, InputParameterType type);


    /**
     * Always passes -1 as the index, no surrounding try-catch ids and null for the last two. The
     * method exercised is null when the parameter carries only a value.
     */
    protected InputParameter createInputParameter(String name, InputParameterType type,
                                                  MethodExercised me, Value value){
        // List.of() is immutable, so callers cannot add try-catch ids to this list afterwards.
        return new InputParameter(type, name, -1, me, List.of(), value, null, null);

    }

}
