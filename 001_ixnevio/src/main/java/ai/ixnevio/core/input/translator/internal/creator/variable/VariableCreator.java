/*
 * Contract for translating one kind of value between Value and YAML variable forms. Each
 * implementation is tested with the two `apply` overloads, and the first accepting creator handles
 * the conversion, the UUID/type pairs and the parsing back.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.List;

public interface VariableCreator {

    boolean apply(TranslatorContext context, Value value);

    boolean apply(TranslatorContext context, VariableYAML variable);

    List<VariableYAML> toVariable(TranslatorContext context, Value value);

    List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable);

    Value toValue(TranslatorContext context, VariableYAML variableYAML);


}
