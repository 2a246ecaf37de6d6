/*
 * Wraps a ValueConverterResult with a flag telling whether its declaration was already handled,
 * and forwards the commonly used getters to the wrapped result.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ValueConverterResultWithDeclarationInfo {

    private ValueConverterResult result;
    private boolean declarationAlreadyHandled;

    /**
     * Results wrapped through this constructor are marked as not yet declared.
     */
    public ValueConverterResultWithDeclarationInfo(ValueConverterResult result) {
        this.result = result;
        this.declarationAlreadyHandled = false;
    }

    public Set<CodelessInputOutput> getInputs() {
        return result.getInputs();
    }

    public String getExpression() {
        return result.getExpression();
    }

    public List<Value> getAnalyzedValues() {
        return result.getAnalyzedValues();
    }

    public String getIdReference() {
        return result.getIdReference();
    }

}
