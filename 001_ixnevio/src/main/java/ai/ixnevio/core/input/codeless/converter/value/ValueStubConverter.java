/*
 * Renders an object value as NEW T(params) { key : value, ... }, converting constructor parameters
 * and properties through the global converter and merging their inputs and analyzed values.
 * Parameter links are shifted to their place inside the final text. One class link for T itself is
 * added last. Null content gives a null-value result.
 */
package ai.ixnevio.core.input.codeless.converter.value;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.input.codeless.converter.CodelessConverterContext;
import ai.ixnevio.core.input.codeless.converter.CodelessLinkProvider;
import ai.ixnevio.core.input.codeless.converter.LinksUtil;
import ai.ixnevio.core.input.codeless.converter.NullValueConverterResult;
import ai.ixnevio.core.input.codeless.converter.ValueConverterResult;
import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessInputOutput;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ValueStubConverter implements ValueConverter {
  @Inject
  private TypeConverter typeConverter;
  @Override
  public boolean apply(Value value) {
    return value.getIxnevioType() == IxnevioType.OBJECT;
  }

  @Override
  public ValueConverterResult convert(CodelessConverterContext context, Value value) {
    var converter = context.getValuesGlobalConverter();
    Set<CodelessInputOutput> inputs = new LinkedHashSet<>();
    Set<CodelessClassLink> links = new LinkedHashSet<>();
    List<Value> analyzedValues = new ArrayList<>();
    analyzedValues.add(value);
    if (value.getContent() == null) {
      return new NullValueConverterResult(value);
    }
    // Properties are processed before parameters, so property inputs and analyzed values come
    // before parameter ones. Both follow the object value, which was added first.
    String properties = processProperties(context, converter, inputs, analyzedValues, value);
    String parameters = processParameters(context, converter, inputs, analyzedValues, value, links);
    String type = typeConverter.toType(value);
    String expression = buildExpression(type, parameters, properties);
    // The offset is the length of NEW T( and marks where the parameter text starts. For type Foo
    // it is 4 + 3 + 1 = 8.
    links = LinksUtil.adjustLinks(links, "NEW ".length() + type.length() + 1);
    // The class link for the whole expression is added after the shift, so it is not offset.
    var link = new CodelessLinkProvider().getCodelessClassLink(expression, type, value.getValueType());
    links.add(link);
    return new ValueConverterResult(value.getUuid(), expression, inputs, links, analyzedValues, true);
  }

  /**
   * Joins each property as key : expression with comma separators, in the map's iteration order.
   * Returns null when the content is not a new-instance content.
   */
  private String processProperties(CodelessConverterContext context, ValuesGlobalConverter converter,
      Set<CodelessInputOutput> inputs, List<Value> analyzedValues, Value value) {
    if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
      return newInstanceContent.getPropertiesMap().entrySet().stream().map(pv -> {
        var result = converter.convert(context, pv.getValue());
        inputs.addAll(result.getInputs());
        analyzedValues.addAll(result.getAnalyzedValues());
        return pv.getKey() + " : " + result.getExpression();
      }).collect(Collectors.joining(", "));
    }
    return null;
  }

  private String processParameters(CodelessConverterContext context, ValuesGlobalConverter converter,
      Set<CodelessInputOutput> inputs, List<Value> analyzedValues, Value value, Set<CodelessClassLink> links) {
    if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
      StringBuilder parametersBuilder = new StringBuilder();
      // Offset tracks where the current parameter starts within the joined text. For parameters 1
      // and abc, the second starts at 1 + 2 = 3.
      int offset = 0;
      for (var v : newInstanceContent.getParameterValues()) {
        var result = converter.convert(context, v);
        inputs.addAll(result.getInputs());
        analyzedValues.addAll(result.getAnalyzedValues());
        var expression = result.getExpression();
        parametersBuilder.append(expression).append(", ");
        links.addAll(LinksUtil.adjustLinks(result.getResult().getLinks(), offset));
        offset += expression.length() + 2;
      }
      // Skipped when there are no parameters, which leaves the empty string so the expression
      // reads NEW T().
      if (!parametersBuilder.isEmpty()) {
        parametersBuilder.setLength(parametersBuilder.length() - 2); // Remove the last ", "
      }
      return parametersBuilder.toString();
    }
    return "";
  }

  /**
   * Properties that are null or blank add no braces, so a plain constructor call stays NEW T(...).
   */
  private String buildExpression(String type, String parameters, String properties) {
    String expression = "NEW " + type + "(" + parameters + ")";
    if (properties != null && !properties.isBlank()) {
      expression += " { " + properties + " }";
    }
    return expression;
  }
}
