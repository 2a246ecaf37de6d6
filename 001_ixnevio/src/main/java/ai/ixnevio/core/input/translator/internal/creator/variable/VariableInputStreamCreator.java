/*
 * Converts input-stream values to and from a YAML variable of the form "NEW Type(params)", whose
 * elements are "REF uuid" references to separately emitted variables. toVariable imports the
 * stream type and turns the constructor parameters and each contained value into YAML.
 * toUuidTypePair and toValue both parse the NEW expression back: the first records element types,
 * and the second rebuilds an InputStreamContent value. Reading relies on the context's imports
 * handler and uuid type cache holding entries for the same document.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ParameterExercisedTranslator;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.NewRegexParts;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.variables.VariableInputStreamYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class VariableInputStreamCreator extends VariableContainerAbstractCreator {

  @Inject
  private ParameterExercisedTranslator parameterExercisedTranslator;

  @Inject
  private RegexPartsHelper regexPartsHelper;

  @Override
  public boolean apply(TranslatorContext context, Value value) {
    return value.getIxnevioType() == IxnevioType.INPUT_STREAM;
  }

  @Override
  public boolean apply(TranslatorContext context, VariableYAML variable) {
    return variable instanceof VariableInputStreamYAML;
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
    // Any content other than InputStreamContent yields an empty list, so no variable is emitted
    // for this uuid.
    if (value.getContent() instanceof InputStreamContent content) {
      ImportedType importedType;
      // An explicit stream class in the content takes precedence over the value's own type. Its
      // generic part comes from the value's generic type and is imported separately, so the YAML
      // uses short names for both.
      if (StringUtils.isNotEmpty(content.getInputStreamClass())) {
        String shortType = context.getImportsHandler().add(content.getInputStreamClass());
        String shortGenericType = context.getImportsHandler().addGenericType(
            value.getGenericValueType());
        importedType = new ImportedType(shortType, shortGenericType);
      } else {
        importedType = context.getImportsHandler().add(value);
      }
      List<ParameterExercised> parameters = content.getParameters();
      List<Value> values = content.getValues();
      String parametersStr = parameterExercisedTranslator.convertParameterExercisedToTypes(context,
          parameters);
      // The shape is NEW, then the YAML type, then the parameter types in parentheses; with type X
      // and parameter string P it gives "NEW X(P)". toValue and toUuidTypePair parse this same
      // shape back through RegexPartsHelper, so the three must change together.
      String newInputStreamStr = String.format("%s %s(%s)",
          "NEW", TypeTranslator.getInstance().toYamlType(importedType),
          parametersStr);

      // Each contained value may expand to several variables, so the per-value lists are
      // flattened; the stream itself refers to each value only by its uuid.
      List<VariableYAML> valuesVariables = values.stream()
          .map(v -> VariableCreators.getInstance().toVariable(context, v)).flatMap(Collection::stream).toList();
      List<String> elementsStr = values.stream().map(
          v -> "REF " + v.getUuid()).toList();

      // Element variables come first and the stream variable last, so every referenced uuid is
      // listed before the variable that refers to it.
      return ListUtils.union(valuesVariables, List.of(
          new VariableInputStreamYAML(value.getUuid(), newInputStreamStr, elementsStr)));
    }
    return Collections.emptyList();
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context,
      VariableYAML v) {
    VariableInputStreamYAML variableInputStreamYAML = (VariableInputStreamYAML) v;
    // The generic type parsed from the NEW expression becomes the element type. It is handed to
    // the shared container helper together with the REF elements.
    NewRegexParts parts = RegexPartsHelper.getInstance()
        .getParts(variableInputStreamYAML.getValue().toString());
    return toUuidTypePairContainer(context, variableInputStreamYAML.getElements(),
        parts.getGenericType());
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
    VariableInputStreamYAML variableInputStreamYAML = (VariableInputStreamYAML) variableYAML;

    String uuid = variableYAML.getName();

    NewRegexParts parts = regexPartsHelper.getParts(variableInputStreamYAML
        .getValue().toString());

    String shortInputStreamClass = parts.getClassName();
    // Short names from the YAML are mapped back to full names through the imports handler,
    // reversing what toVariable added.
    String fullInputStreamClass = context.getImportsHandler().get(shortInputStreamClass);

    String shortGenericInputStreamClass = parts.getGenericType();
    String fullGenericInputStreamClass = context.getImportsHandler()
        .getGenericType(shortGenericInputStreamClass);

    List<ParameterExercised> parameters = parameterExercisedTranslator
        .convertTypesToParameterExercised(context, parts.getParameters());
    // Elements are parsed with the full generic class as their expected type, before any override
    // from the cache below.
    List<Value> values = parseValues(context, variableInputStreamYAML.getElements(),
        fullGenericInputStreamClass);

    // A non-null cached type for this uuid overrides the class written in the NEW expression. It
    // is split into a raw class for the value and, when present, a generic part that replaces the
    // parsed generic type.
    UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
    ImmutablePair<String, String> pairType = ClassUtil.extractClassAndGeneric(
        uuidTypePair.isNullValue() ? fullInputStreamClass : uuidTypePair.getFullClassName());
    String fullTypeForValue = pairType.getLeft();
    if (pairType.getRight() != null) {
      fullGenericInputStreamClass = pairType.getRight();
    }

    // The content keeps the class from the NEW expression even when the value's own type came from
    // the cache.
    InputStreamContent inputStreamContent = new InputStreamContent(fullInputStreamClass, values,
        parameters);
    Value value = new Value(IxnevioType.INPUT_STREAM, inputStreamContent, fullTypeForValue,
        fullGenericInputStreamClass, uuid, false);
    value.setUuid(uuid);
    return value;
  }
}
