/*
 * Produces a mock expression for a mocked value, names its type through the injected type
 * converter and attaches one mock class link for that expression.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import com.google.inject.Inject;

import java.util.List;
import java.util.Set;

public class ValueMockConverter implements ValueConverter {
  @Inject
  private TypeConverter typeConverter;
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.MOCK;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    // A uuid ending in .class marks a static mock, so a uuid like x.class yields
    // MOCK_STATIC(T.class). Any other uuid, or a null one, yields MOCK(T.class).
    boolean isStatic = value.getUuid() != null && value.getUuid().endsWith(".class");
    var type = typeConverter.toType(value);
    String expression;
    if (isStatic) {
      expression = "MOCK_STATIC(" + type + ".class)";
    } else {
      expression = "MOCK(" + type + ".class)";
    }
    var link = new CodelessLinkProvider().getCodelessMockClassLink(expression, type, value.getValueType());
    // No inputs are produced, and the mocked value is the only analyzed value.
    return new ValueConverterResult(value.getUuid(), expression, Set.of(), Set.of(link), List.of(value), true);
  }
}
