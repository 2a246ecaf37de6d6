/*
 * Handles REAL values, which are written as a class literal "EVAL <ShortClass>.class" together
 * with a list of method calls. toVariable collects, from every input parameter of the context
 * whose value uuid matches this value, the YAML signature of the method it exercised. toValue
 * parses the class name back and resolves it through the imports handler. toUuidTypePair derives
 * type records from the stored method calls through MethodTranslator.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.MethodTranslator;
import ai.ixnevio.core.input.yaml.variables.VariableRealStaticCallYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableRealCreator implements VariableCreator {

    @Inject private MethodTranslator methodTranslator;

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.REAL;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return (variable instanceof VariableRealStaticCallYAML);
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        // The imports handler returns the short name written into the text, and toValue resolves
        // that short name back with get.
        String staticType = context.getImportsHandler().add(value.getValueType());
        String valueStr = "EVAL " + staticType + ".class";
        VariableRealStaticCallYAML variableRealStaticCallYAML =
                new VariableRealStaticCallYAML(value.getUuid(), valueStr);

        List<InputParameter> relatedInputParameters = context.getAllInputParameters().stream()
                .filter(ip -> ip.getValueUuid() != null && ip.getValueUuid().equals(value.getUuid()))
                .toList();

        List<String> methodCalls = relatedInputParameters.stream()
                .map(ip -> {
                    // Parameters that exercised no method map to null, and the following filter
                    // drops them.
                    if (ip.getMethodExercised() != null) {
                        return methodTranslator.toYAMLSignature(context, ip.getMethodExercised());
                    }

                    return null;
                })
                .filter(Objects::nonNull)
                .toList();
        variableRealStaticCallYAML.setMethodCalls(methodCalls);

        return List.of(variableRealStaticCallYAML);
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variable) {
        VariableRealStaticCallYAML variableRealStaticCallYAML = (VariableRealStaticCallYAML) variable;
        String uuid = variableRealStaticCallYAML.getName();

        // Group 1 is greedy, so "EVAL Foo.class" captures "Foo".
        String regex = "^EVAL\\s(.*).class$";
        Pattern pattern = Pattern.compile(regex);

        String staticClassCalled = variableRealStaticCallYAML.getValue().toString();
        Matcher matcher = pattern.matcher(staticClassCalled);
        if (matcher.matches()) {
            String shortClassName = matcher.group(1);
            String fullClassName = context.getImportsHandler().get(shortClassName);
            Value value = new Value(IxnevioType.REAL, fullClassName);
            value.setUuid(uuid);

            return value;
        } else {
            // Unlike the pair, static-field and stub creators, which return null, text that does
            // not match makes this creator throw.
            throw new IllegalArgumentException("Could not get the static class called from " + staticClassCalled);
        }
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        VariableRealStaticCallYAML variableRealStaticCallYAML = (VariableRealStaticCallYAML) variable;

        // Each stored method call can produce several type records, and all of them are flattened
        // into one list in call order.
        return variableRealStaticCallYAML.getMethodCalls().stream()
                .map(me -> methodTranslator.toUuidTypePair(context, me))
                .flatMap(Collection::stream)
                .toList();
    }
}
