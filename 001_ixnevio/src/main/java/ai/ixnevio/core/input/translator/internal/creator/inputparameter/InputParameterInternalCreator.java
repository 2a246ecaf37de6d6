/*
 * Turns mock expression strings into parameters of kind INTERNAL. The method translator parses the
 * strings into exercised methods. Each method yields a parameter named internalMethod, followed by
 * the mocks related to its return value's uuid. Only the top-level return uuid is looked up, not
 * every nested value, and the processed-name set is not consulted.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.MethodTranslator;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

@Singleton
public class InputParameterInternalCreator {

    @Inject
    protected MethodTranslator methodTranslator;

    @Inject
    protected InputParameterCreatorForRelatedLocalVariable inputParameterCreatorForRelatedLocalVariable;

    public List<InputParameter> toInputParameter(final TranslatorContext context,
                                                 final List<VariableYAML> allVariables,
                                                 final List<String> mockExpressions)
    {
        // Each expression handed over may become an exercised method; the output follows the
        // translator's order.
        final List<MethodExercised> methodsExercised = this.methodTranslator.toMethodExercised(context, mockExpressions);
        return methodsExercised.stream()
                .map(me -> {
                    final String returnUuid = me.getReturnValue().getUuid();
                    final List<InputParameter> allRelatedInputParameter
                            = this.inputParameterCreatorForRelatedLocalVariable.createRelatedInputParameterForUuid(context,
                            allVariables,
                            returnUuid);
                    // Built directly with no value, original uuid or field access, so every
                    // parameter here has the same name and holds its data in the exercised method.
                    final InputParameter inputParameter
                            = new InputParameter(InputParameterType.INTERNAL, "internalMethod", me, null, null, null);
                    // The INTERNAL parameter precedes the mocks tied to its return uuid.
                    return ListUtils.union(List.of(inputParameter), allRelatedInputParameter);
                })
                .flatMap(Collection::stream)
                .toList();
    }

}
