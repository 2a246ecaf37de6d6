/*
 * Renders a key-value pair as Pair(key : K, value: V). Key and value are converted separately
 * through the global converter, and what both return is merged into one result. Null content gives
 * a null-value result, and other content types give null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ValuePairConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.PAIR;
  }
  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value)  {
    var converter = context.getValuesGlobalConverter();
    if(value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    if(value.getContent() instanceof PairContent pairContent) {
      // The key is converted before the value, so the key's inputs, links and analyzed values come
      // first in every merged collection.
      var resultKey = converter.convert(context, pairContent.getKey());
      var resultValue = converter.convert(context, pairContent.getValue());
      // Linked sets drop an input or link shared by key and value while keeping first-seen order.
      Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
      Set<CodelessClassLink> links = new LinkedHashSet<>();
      inputs.addAll(resultKey.getInputs());
      inputs.addAll(resultValue.getInputs());
      links.addAll(resultKey.getResult().getLinks());
      links.addAll(resultValue.getResult().getLinks());
      var pairKey = resultKey.getExpression();
      var pairValue = resultValue.getExpression();
      List<Value> analyzedValues = new ArrayList<>(resultKey.getAnalyzedValues());
      analyzedValues.addAll(resultValue.getAnalyzedValues());
      // Unlike the stream and iterator converters, the pair itself is appended after its
      // children's analyzed values.
      analyzedValues.add(value);
      return new ValueConverterResult(value.getUuid(), "Pair(key : " + pairKey + ", value: " + pairValue + ")", inputs, links, analyzedValues, true);
    }
    return null;
  }
}
