/*
 * Renders an optional value as Optional(value : ...) by converting the wrapped value through the
 * global converter and passing on its inputs. Null content gives a null-value result, and other
 * content types give null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import java.util.List;

public class ValueOptionalConverter implements ValueConverter {

  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.OPTIONAL;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    var converter = context.getValuesGlobalConverter();
    if(value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    if(value.getContent() instanceof OptionalContent optionalContent) {
      var result = converter.convert(context, optionalContent.getValue());
      // The link offset is the prefix length, 17 characters, which places the wrapped value's
      // links inside the new text. Only the optional value itself is listed as analyzed.
      return new ValueConverterResult(value.getUuid(), "Optional(value : " + result.getExpression() + ")", result.getInputs(), LinksUtil.adjustLinks(result.getResult().getLinks(), "Optional(value : ".length()), List.of(value), true);
    }
    return null;
  }
}
