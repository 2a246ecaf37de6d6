/*
 * Turns a captured input-stream value into an expression of the form InputStream[ClassName]
 * (child, child, ...). Each recorded child value goes through the context's global converter, and
 * the children's inputs, links and analyzed values are merged into one result. Null content gives
 * a null-value result, and content of any other type gives null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ValueInputStreamConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.INPUT_STREAM;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value)  {
    var converter = context.getValuesGlobalConverter();
    if(value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    if(value.getContent() instanceof InputStreamContent inputStreamContent) {
      // Linked sets drop inputs and links repeated across children but keep the order in which
      // they were first seen.
      Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
      Set<CodelessClassLink> links = new LinkedHashSet<>();
      List<Value> analyzedValues = new ArrayList<>();
      String inputStreamClass = ClassUtil.extractClassName(inputStreamContent.getInputStreamClass());
      // The stream value itself comes first, then each child's analyzed values in child order.
      analyzedValues.add(value);
      // The mapping lambda fills the three collections as a side effect. With no children the text
      // becomes InputStream[X] ().
      var values = inputStreamContent.getValues().stream().map(v -> {
        var result = converter.convert(context, v);
        inputs.addAll(result.getInputs());
        links.addAll(result.getResult().getLinks());
        analyzedValues.addAll(result.getAnalyzedValues());
        return result.getExpression();
      }).collect(Collectors.joining(", "));
      return new ValueConverterResult(value.getUuid(), "InputStream[" + inputStreamClass + "] (" + values + ")", inputs, links, analyzedValues, true);
    }
    return null;
  }
}
