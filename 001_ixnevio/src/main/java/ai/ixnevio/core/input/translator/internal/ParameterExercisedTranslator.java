/*
 * Converts between comma-separated "type uuid" parameter strings and ParameterExercised lists or
 * uuid/type pairs. For reading, DeclarationTranslator splits the string, and each short type and
 * generic type is resolved to a full name through the context's imports handler. For writing, the
 * type of each value is registered with that handler and rendered as YAML type text followed by
 * the uuid.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@Singleton
public class ParameterExercisedTranslator {

  @Inject
  private TypeTranslator typeTranslator;

  @Inject
  private DeclarationTranslator declarationTranslator;

  /**
   * Given string of params of format - String uuid1, int uuid2, .. return parameters exercised
   * using values created from context imports handler
   */
  public List<ParameterExercised> convertTypesToParameterExercised(
      TranslatorContext context, String types) {
    // Blank input gives an empty list before extractDeclarations is called.
    if (types.isBlank()) {
      return Collections.emptyList();
    }
    List<ExtractedDeclaration> declarations = this.declarationTranslator.extractDeclarations(types);
    return declarations.stream()
        .map(
            d -> {
              String fullType = context.getImportsHandler().get(d.getExtractedType().getType());
              String genericFullType =
                  context.getImportsHandler().getGenericType(d.getExtractedType().getGenericType());
              // The value comes from the context's value translator, using the declaration's uuid,
              // and the same uuid is stored on the ParameterExercised.
              Value value =
                  context
                      .getValueTranslator()
                      .createValueWithCache(fullType, genericFullType, d.getUuid());
              return new ParameterExercised(d.getUuid(), value);
            })
        .toList();
  }

  /**
   * Given string of params of format - String uuid1, int uuid2, .. return list of UuidTypePair
   */
  public List<UuidTypePair> convertTypesToUuidTypePair(TranslatorContext context, String types) {
    if (types.isBlank()) {
      return Collections.emptyList();
    }
    // Resolves the types in the same way as convertTypesToParameterExercised, but creates no
    // values.
    List<ExtractedDeclaration> declarations = this.declarationTranslator.extractDeclarations(types);
    return declarations.stream()
        .map(
            d -> {
              String fullType = context.getImportsHandler().get(d.getExtractedType().getType());
              String fullGenericType =
                  context.getImportsHandler().getGenericType(d.getExtractedType().getGenericType());
              return new UuidTypePair(d.getUuid(), fullType, fullGenericType);
            })
        .toList();
  }

  /**
   * Convert parameters exercised into string representation persisted in yaml
   *
   * @param parameters - parameters to be persisted in yaml
   */
  public String convertParameterExercisedToTypes(
      TranslatorContext context, List<ParameterExercised> parameters) {
    // Each value's type is registered with the imports handler before rendering. The pieces are
    // joined by a bare comma, and an empty list gives an empty string.
    List<Value> parametersValues =
        parameters.stream().map(ParameterExercised::getValue).toList();
    return parametersValues.stream()
        .map(
            pv -> {
              ImportedType importedType = context.getImportsHandler().add(pv);
              // Each piece is the YAML type text, one space, and the uuid of the value.
              return typeTranslator.toYamlType(importedType) + " " + pv.getUuid();
            })
        .collect(Collectors.joining(","));
  }

}
