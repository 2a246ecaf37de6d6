/*
 * Catch-all creator whose apply methods both accept every input. Writing emits a placeholder
 * variable with the value "not_handled". Reading any variable throws IllegalArgumentException
 * naming the class and the variable, so such placeholders cannot be turned back into values.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;

public class VariableNotHandledCreator implements VariableCreator {

  @Override
  public boolean apply(TranslatorContext context,
      Value value) {
    return true;
  }

  @Override
  public boolean apply(TranslatorContext context,
      VariableYAML variable) {
    return true;
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context,
      Value value) {
    // Only the uuid survives; the value's type and content are dropped.
    return List.of(new VariableYAML(value.getUuid(), "not_handled"));
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
    return Collections.emptyList();
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
    throw new IllegalArgumentException("Found variable type not handled yet in class " +
        context.getClassName() + " variable-name: " + variableYAML.getName());
  }
}
