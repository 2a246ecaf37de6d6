/*
 * Carries the outcome of converting one value: the expression text, an identifier, linked names,
 * extra inputs needed to declare it, and the values analyzed along the way.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ValueConverterResult {


    private String uuid;
    private String expression;
    private Set<CodelessInputOutput> inputs;
    private Set<CodelessClassLink> links;
    private List<Value> analyzedValues;
    private boolean complexObject;

    /**
     * Only complex objects produce a declaration line, "uuid = expression", with every link
     * shifted by the prefix length. With uuid "a1", a link 0 to 3 becomes 5 to 8. For other values
     * this returns null.
     */
    public CodelessInputOutput getCurrentAsInputOutput() {
        String definition = uuid + " = ";
        return complexObject ? new CodelessInputOutput(definition + expression, new LinkedHashSet<>(links).stream().map(link -> {
            CodelessClassLink newLink = link.copy();
            newLink.setStart(link.getStart() + definition.length());
            newLink.setEnd(link.getEnd() + definition.length());
            return newLink;
        }).collect(Collectors.toSet())) : null;
    }

    /**
     * A complex object is referred to by its uuid, a declared name, while a simple value is
     * inlined as its expression.
     */
    public String getIdReference() {
        return complexObject ? uuid : expression;
    }

    /**
     * Keeps identity and expression but replaces inputs, links and analyzed values with empty
     * immutable collections.
     */
    public ValueConverterResult copyWithoutInputs() {
        return new ValueConverterResult(getUuid(), getExpression(), Set.of(), Set.of(), List.of(), isComplexObject());
    }

}
