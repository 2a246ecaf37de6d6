/*
 * Renders CLASS values as "Type.class" with one class link pointing at the full value type. Null
 * content becomes a null result.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;

import java.util.List;
import java.util.Set;

public class ValueClassConverter implements ValueConverter {
    @Override
    public boolean apply(Value value) {
        return value.getIxnevioType() == IxnevioType.CLASS;
    }

    @Override
    public ValueConverterResult convert(CodelessConverterContext context, Value value) {
          // With no content, no class literal is produced.
          if (value.getContent() == null) {
              return new NullValueConverterResult(value);
         } else {
              // Shortens the raw value type with ClassUtil directly rather than with
              // TypeConverter, so no generic list is added and no array reduction is applied.
              String type = ClassUtil.extractClassName(value.getValueType());
              String expression = type + ".class";
              CodelessClassLink link =  new CodelessLinkProvider().getCodelessClassLink(expression, type, value.getValueType());
              // An inline literal needs no inputs, so only the class link is returned.
              return new ValueConverterResult(null, expression, Set.of(), Set.of(link), List.of(value), false);
          }
    }
}
