/*
 * Renders an iterator value as Iterator(content : ...) by passing the wrapped collection value to
 * the global converter and reusing its inputs. Null content gives a null-value result, and other
 * content types give null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;

import java.util.ArrayList;
import java.util.List;

public class ValueIteratorConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.ITERATOR;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    var converter = context.getValuesGlobalConverter();
    if(value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    if(value.getContent() instanceof IteratorContent iteratorContent) {
      var result = converter.convert(context, iteratorContent.getCollectionValue());
      // The iterator value leads the analyzed list, followed by those of the collection it wraps.
      List<Value> analyzedValues = new ArrayList<>(List.of(value));
      analyzedValues.addAll(result.getAnalyzedValues());
      // The offset given to adjustLinks is the prefix length, 19 characters, so the collection's
      // links match where its expression now sits inside the wrapped text.
      return new ValueConverterResult(value.getUuid(), "Iterator(content : " + result.getExpression() + ")", result.getInputs(), LinksUtil.adjustLinks(result.getResult().getLinks(), "Iterator(content : ".length()), analyzedValues, true);
    }
    return null;
  }
}
