/*
 * Rebuilds a string builder value as NEW StringBuilder("...") by joining the expressions of its
 * optional initial value and of each appended value, all converted through the global converter.
 * Inputs and links from every converted part are merged. Null content gives a null-value result,
 * and other content types give null.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ValueStringBuilderConverter implements ValueConverter {
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.STRING_BUILDER;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value)  {
    var converter = context.getValuesGlobalConverter();
    if(value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    if(value.getContent() instanceof StringBuilderContent stringBuilderContent) {
      Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
      Set<CodelessClassLink> links = new LinkedHashSet<>();
      // Stays empty when no initial value was recorded, so only the appended parts make up the
      // text.
      String initialValues = "";
      if(stringBuilderContent.getInitValue() != null) {
        var result = converter.convert(context, stringBuilderContent.getInitValue());
        inputs.addAll(result.getInputs());
        links.addAll(result.getResult().getLinks());
        initialValues = result.getExpression();
      }
      // Parts are joined with no separator: an initial expression A and parts B and C give NEW
      // StringBuilder("ABC"). With none of them the text is NEW StringBuilder("").
      var values = stringBuilderContent.getValues().stream().map(v -> {
        var result = converter.convert(context, v);
        inputs.addAll(result.getInputs());
        links.addAll(result.getResult().getLinks());
        return result.getExpression();
      }).collect(Collectors.joining(""));
      var wholeValue = initialValues + values;
      var expression = "NEW StringBuilder(\"" + wholeValue + "\")";
      // Only the builder value itself is listed as analyzed.
      return new ValueConverterResult(value.getUuid(), expression, inputs, links, List.of(value), true);
    }
    return null;
  }
}
