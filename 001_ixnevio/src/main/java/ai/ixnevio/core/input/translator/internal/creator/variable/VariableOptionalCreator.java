/*
 * Translates Optional values to the YAML expression "EVAL Optional.ofNullable(<type> <uuid>)" and
 * back, emitting the contained value as its own variable through the shared creator set. getParts
 * holds the one regex used by both toUuidTypePair and toValue. toUuidTypePair registers the
 * contained uuid with its full type and generic type, and toValue rebuilds the contained value
 * through the context's value translator cache and wraps it. Type names in the expression are
 * short names, resolved through the context's imports handler.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ExtractedType;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.OptionalRegexParts;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;
import ai.ixnevio.core.input.yaml.variables.VariableOptionalYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class VariableOptionalCreator implements VariableCreator {

  @Inject
  private TypeTranslator typeTranslator;

  @Override
  public boolean apply(TranslatorContext context,
      Value value) {
    return value.getIxnevioType() == IxnevioType.OPTIONAL;
  }


  @Override
  public boolean apply(TranslatorContext context,
      VariableYAML variable) {
    return variable instanceof VariableOptionalYAML;
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context,
      Value value) {
    // Contents other than OptionalContent yield no variables.
    if (value.getContent() instanceof OptionalContent optionalContent) {
      Value optionalContentValue = optionalContent.getValue();
      ImportedType importedTypeValue;
      // Without a type on the contained value, a copy carrying the class and generic parts of the
      // Optional's generic type is imported instead. The contained value itself is left unchanged
      // and is still what gets translated below.
      if (optionalContentValue.getValueType() == null) {
        // fall back to the type taken from the Optional's generic type
        ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(
            value.getGenericValueType());
        importedTypeValue = context.getImportsHandler()
            .add(new Value(optionalContentValue.getIxnevioType(),
                optionalContentValue.getContent(), pair.left, pair.right));
      } else {
        importedTypeValue = context.getImportsHandler().add(optionalContentValue);
      }


      List<VariableYAML> valuesVariables = VariableCreators.getInstance().toVariable(context, optionalContentValue);

      // If the YAML type is T and the contained uuid is u1, the result is "EVAL
      // Optional.ofNullable(T u1)", the exact shape getParts parses.
      String valueStr = String.format("%s %s(%s %s)", "EVAL", "Optional.ofNullable",
          typeTranslator.toYamlType(importedTypeValue), optionalContentValue.getUuid());
      // The contained value's variables come before the Optional's own variable.
      return ListUtils.union(valuesVariables, List.of(
          new VariableOptionalYAML(value.getUuid(), valueStr)));
    }
    return Collections.emptyList();
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context,
      VariableYAML v) {
    VariableOptionalYAML variableOptionalYAML = (VariableOptionalYAML) v;
    OptionalRegexParts parts = getParts(variableOptionalYAML);
    // An expression that does not match contributes no pairs.
    if (parts == null) {
      return Collections.emptyList();
    }
    String fullClassName = context.getImportsHandler().get(parts.getValueType());
    String fullGenericClassName = context.getImportsHandler().getGenericType(
        parts.getGenericValueType());
    UuidTypePair valuePair = new UuidTypePair(
        parts.getValueUuid(), fullClassName, fullGenericClassName);
    return List.of(valuePair);
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
    VariableOptionalYAML variableOptionalYAML = (VariableOptionalYAML) variableYAML;
    String uuid = variableYAML.getName();
    OptionalRegexParts parts = getParts(variableOptionalYAML);
    if (parts != null) {
      CachedValueTranslator valueTranslator = context.getValueTranslator();

      String shortValueClass = parts.getValueType();
      String fullValueClass = context.getImportsHandler().get(shortValueClass);

      String shortGenericValueClass = parts.getGenericValueType();
      String fullGenericValueClass = context.getImportsHandler()
          .getGenericType(shortGenericValueClass);

      // The contained value is created or fetched by uuid through the cache, and its generic type
      // is then set from the expression.
      Value containedValue = valueTranslator
          .createValueWithCache(fullValueClass, parts.getValueUuid());
      containedValue.setGenericValueType(fullGenericValueClass);

      // The Optional's generic type is the contained class plus its generic part when one is
      // present; for example, java.util.List and java.lang.String give
      // java.util.List<java.lang.String>.
      if (StringUtils.isNotBlank(fullGenericValueClass)) {
        fullValueClass += "<" + fullGenericValueClass + ">";
      }
      OptionalContent optionalContent = new OptionalContent(containedValue);
      Value value = new Value(IxnevioType.OPTIONAL, optionalContent,
          "java.util.Optional");
      value.setGenericValueType(fullValueClass);

      value.setUuid(uuid);
      return value;
    }
    // A value that does not match the expression yields null.
    return null;
  }

  /**
   * Regex for something like {@code EVAL Optional.ofNullable(<value-class-type> <val uuid>)}
   */
  private OptionalRegexParts getParts(VariableOptionalYAML variableYAML) {
    // Group 1 is the type up to the first whitespace, and group 2 is the uuid, which may not
    // contain a comma. A null matcher means the text did not match.
    Matcher matcher = TranslatorRegex.extract(variableYAML.getValue().toString(),
        "^EVAL Optional.ofNullable\\(([^\\s]*)\\s([^,]*)\\)$");
    if (matcher != null) {
      ExtractedType typeKey = typeTranslator.extractType(matcher.group(1));
      return new OptionalRegexParts(typeKey.getType(), typeKey.getGenericType(), matcher.group(2));
    }
    return null;
  }
}
