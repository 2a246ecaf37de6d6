/*
 * Replaces a private inner class or lambda value with the expression any(T.class), where T comes
 * from the injected type converter, and adds one class link for that type.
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

public class ValuePrivateInnerClassOrLambdaConverter implements ValueConverter {

  @Inject
  private TypeConverter typeConverter;
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    var type = typeConverter.toType(value);
    var expressionInnerClass = "any(" + type + ".class)";
    var link = new CodelessLinkProvider().getCodelessClassLink(expressionInnerClass, type, value.getValueType());
    // No uuid and no inputs are returned, and the final flag is false. The value's content is
    // never read.
    return new ValueConverterResult(null, expressionInnerClass, Set.of(), Set.of(link), List.of(value), false);
  }
}
