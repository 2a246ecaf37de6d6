/*
 * Translates mock values, and exceptions recorded without content, to a VariableMockYAML and back.
 * Writing collects the input parameters bound to the mock's uuid. Their exercised methods become
 * mock expressions, and their field accesses become field stubs whose values are emitted as
 * separate variables ahead of the mock. Reading accepts either a bare "MOCK", whose type comes
 * from the uuid type cache, or "MOCK <type>.class", whose type is written inline. toUuidTypePair
 * feeds types from the mock expressions and fields into that cache.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ExtractedType;
import ai.ixnevio.core.input.translator.internal.MethodTranslator;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

public class VariableMockCreator extends VariableWithFieldsCreator {

  @Inject
  private MethodTranslator methodTranslator;

  @Override
  public boolean apply(TranslatorContext context, Value value) {
    // Exceptions without content are also written as mocks. toValue turns a bare MOCK back into
    // EXCEPTION when its cached type is throwable.
    return value.getIxnevioType() == IxnevioType.MOCK || (
        value.getIxnevioType() == IxnevioType.EXCEPTION && value.getContent() == null);
  }

  @Override
  public boolean apply(TranslatorContext context, VariableYAML variable) {
    return variable instanceof VariableMockYAML;
  }

  @Override
  public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
    String mockClassName = null;
    ImportedType importedType = context.getImportsHandler().add(value);
    // The import is added in every case, but the class name is written only for uuids the context
    // marks as needing it, giving "MOCK Foo.class" instead of "MOCK".
    if (context.getMockValuesNeedClassName().contains(value.getUuid())) {
      mockClassName = typeTranslator.toYamlType(importedType);
    }
    String valueStr = mockClassName == null ? "MOCK" : String.format("%s %s.class", "MOCK",
        mockClassName);
    VariableMockYAML variableMock = new VariableMockYAML(value.getUuid(), valueStr);

    // Parameters are matched on the mock variable's name, which is the value's uuid.
    List<InputParameter> relatedInputParameters = context.getAllInputParameters().stream()
        .filter(ip -> Objects.equals(ip.getValueUuid(), variableMock.getName())).toList();
    List<String> mockExpressions = relatedInputParameters.stream().map(ip -> {
      if (ip.getMethodExercised() != null) {
        return methodTranslator.toYAMLSignature(context, ip.getMethodExercised());
      }
      return null;
    }).filter(Objects::nonNull).toList();

    // Only parameters with a field access become properties, keyed by parameter name. When two
    // parameters share a name, the first return value is kept, because the merge function returns
    // its first argument.
    Map<String, Value> propertiesMap = relatedInputParameters.stream()
        .map(ip -> ip.getFieldAccess() == null ? null : ip).filter(Objects::nonNull)
        .collect(Collectors.toMap(InputParameter::getName,
            ip -> ip.getFieldAccess().getReturnValue(), (a, b) -> a));

    List<FieldStubYAML> properties = createFieldStubFromPropertiesMap(context, propertiesMap);

    variableMock.setMockExpressions(mockExpressions);
    variableMock.setMockName(value.getNameForMock());
    variableMock.setFields(properties);
    List<VariableYAML> fieldsVariable = createVariablesFromParametersValues(context,
        new ArrayList<>(propertiesMap.values()));

    // Variables for the field values precede the mock that stubs them.
    return ListUtils.union(fieldsVariable, List.of(variableMock));
  }

  @Override
  public Value toValue(TranslatorContext context, VariableYAML variable) {
    VariableMockYAML variableMockYAML = (VariableMockYAML) variable;
    String uuid = variableMockYAML.getName();
    Value value;
    String variableValueStr = variable.getValue().toString();
    // A bare MOCK carries no type, so the type is read from the cache; getFullType covers uuids
    // written as class literals.
    if (Objects.equals("MOCK", variableValueStr)) {
      UuidTypePair uuidTypePair = getFullType(context, uuid);
      IxnevioType ixnevioType = TypeUtil.isThrowable(uuidTypePair.getFullClassName())
          ? IxnevioType.EXCEPTION : IxnevioType.MOCK;
      value = new Value(ixnevioType, null, uuidTypePair.getFullClassName(),
          uuidTypePair.getFullGenericClassName(), variable.getName(), false);
    } else {
      // Group 1 may not contain the text "class"; "MOCK Foo<Bar>.class" yields Foo<Bar>, which
      // extractType separates into type and generic type.
      String regex = "^MOCK\\s((?:(?!class).)*)\\.class$";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(variableValueStr);
      if (!matcher.matches()) {
        // A value that is neither a bare MOCK nor this form yields null.
        return null;
      }
      ExtractedType type = typeTranslator.extractType(matcher.group(1));
      String fullClassName = context.getImportsHandler().get(type.getType());
      String fullGenericClassName = context.getImportsHandler()
          .getGenericType(type.getGenericType());
      value = new Value(IxnevioType.MOCK, null, fullClassName, fullGenericClassName, uuid, false);
    }
    value.setNameForMock(variableMockYAML.getMockName());

    return value;
  }

  /**
   * When the cache holds only a null value and the uuid ends in .class, the type comes from the
   * uuid itself: "Foo.class" gives short name Foo, which is resolved through the imports handler
   * with no generic type.
   */
  UuidTypePair getFullType(TranslatorContext context, String uuid) {
    UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
    if (uuidTypePair.isNullValue() && StringUtils.endsWith(uuid, ".class")) {
      String shortType = uuid.substring(0, uuid.indexOf(".class"));
      String fullType = context.getImportsHandler().get(shortType);
      return new UuidTypePair(uuid, fullType, null);
    }
    return uuidTypePair;
  }

  @Override
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context,
      VariableYAML variable) {
    VariableMockYAML variableMockYAML = (VariableMockYAML) variable;
    // Each mock expression may yield several pairs, which are flattened into one list before the
    // field pairs are appended.
    List<UuidTypePair> uuidTypePairsFromMockExpressions =
        variableMockYAML.getMockExpressions().stream()
        .map(me -> methodTranslator.toUuidTypePair(context, me)).flatMap(Collection::stream)
        .toList();

    List<UuidTypePair> uuidTypePairsFromFields =
        createUuidTypePairFromFields(context, variableMockYAML.getFields());
    return ListUtils.union(uuidTypePairsFromMockExpressions, uuidTypePairsFromFields);
  }
}
