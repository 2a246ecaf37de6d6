/*
 * Maps iterator values to the YAML expression "EVAL <collectionUuid>.iterator()" and back. Writing
 * emits the collection's variables through the shared creator set, then the iterator's own
 * variable. Reading looks the collection up by uuid in the context's value translator, so the
 * collection must be resolvable when the iterator is read. No uuid type pairs are contributed,
 * because the iterator's type is fixed and its generic type comes from the collection.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableIteratorYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.ListUtils;

public class VariableIteratorCreator implements VariableCreator {
  /**
   * Obtained through a Guice Provider, so the creator set is resolved at call time rather than
   * when this creator is constructed.
   */
  final Provider<VariableCreators> variableCreator;

  @Inject
  protected VariableIteratorCreator(Provider<VariableCreators> variableCreator) {
    this.variableCreator = variableCreator;
  }

  @Override
  public boolean apply(TranslatorContext context,
      Value value) {
    return value.getIxnevioType() == IxnevioType.ITERATOR;
  }

  @Override
  public boolean apply(TranslatorContext context, VariableYAML variable) {
    return variable instanceof VariableIteratorYAML;
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context,
      VariableYAML variable) {
    return Collections.emptyList();
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context,
      Value value) {
    if (value.getContent() instanceof IteratorContent iteratorContent) {
      Value collectionValue = iteratorContent.getCollectionValue();
      List<VariableYAML> variablesForCollection = variableCreator.get()
          .toVariable(context, collectionValue);
      // For a collection uuid abc the value is "EVAL abc.iterator()".
      String valueStr = String.format("%s %s%s", "EVAL", collectionValue.getUuid(),
          ".iterator()");

      return ListUtils.union(variablesForCollection, List.of(
          new VariableIteratorYAML(value.getUuid(), valueStr)));
    }
    return Collections.emptyList();
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
    String uuid = variableYAML.getName();
    // Group 1 captures everything before the first dot; for example, "EVAL abc.iterator()" gives
    // abc. The collection uuid is therefore expected to contain no dot.
    String regex = "^EVAL\\s([^.]*).iterator\\(\\)$";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(variableYAML.getValue().toString());
    if (matcher.matches()) {
      CachedValueTranslator valueTranslator = context.getValueTranslator();
      String collectionUuid = matcher.group(1);
      Value collectionValue = valueTranslator.getValue(collectionUuid);
      // An unresolved collection returns null rather than throwing, as does a value that does not
      // match the pattern.
      if (collectionValue == null) {
        return null;
      }
      // The iterator's type is always java.util.Iterator, and it reuses the collection's generic
      // type as its own.
      Value value = new Value(IxnevioType.ITERATOR, new IteratorContent(collectionValue),
          "java.util.Iterator", collectionValue.getGenericValueType());
      value.setUuid(uuid);
      return value;
    }
    return null;
  }
}
