/*
 * Translates collection values to YAML variables and back. Writing emits the variables for
 * constructor or factory parameters first, then the element variables, then one collection
 * variable. That last variable holds either "NEW Type(params)" or "EVAL Type.method(params)" plus
 * a list of "REF uuid" elements. Reading first collects UUID/type pairs from parameters and
 * elements, using the generic type of a NEW text, so the context cache can type each referenced
 * element. It then rebuilds the CollectionContent and picks the value type from the cache and the
 * collection class.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.ParameterExercisedTranslator;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.CollectionEvalCallParts;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.NewRegexParts;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.variables.VariableCollectionYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class VariableCollectionCreator extends VariableContainerAbstractCreator {

    /**
     * Converts the parameter lists between ParameterExercised objects, their text form and
     * UUID/type pairs.
     */
    @Inject
    private ParameterExercisedTranslator parameterExercisedTranslator;

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.COLLECTION;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof VariableCollectionYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        // Content of any other kind produces no variables at all.
        if(value.getContent() instanceof CollectionContent content) {
            ImportedType importedType;
            // An explicit collection class is imported along with the value's generic type;
            // otherwise the imported type is derived from the value itself.
            if(StringUtils.isNotEmpty(content.getCollectionClass())) {
                String shortType = context.getImportsHandler().add(content.getCollectionClass());
                String shortGenericType = context.getImportsHandler().addGenericType(value.getGenericValueType());
                importedType = new ImportedType(shortType, shortGenericType);
            } else {
                importedType = context.getImportsHandler().add(value);
            }
            List<ParameterExercised> parameters = content.getParameters();
            List<Value> values = content.getValues();
            String parametersStr = parameterExercisedTranslator.convertParameterExercisedToTypes(context, parameters);
            String newCollectionStr;
            // No factory method gives a constructor form such as "NEW ArrayList<String>(...)";
            // with one it gives "EVAL List.of(...)" style text.
            if(StringUtils.isBlank(content.getFactoryMethod())) {
                newCollectionStr = String.format("%s %s(%s)", "NEW", TypeTranslator.getInstance().toYamlType(importedType), parametersStr);
            } else {
                newCollectionStr = String.format("%s %s.%s(%s)", "EVAL", TypeTranslator.getInstance().toYamlType(importedType), content.getFactoryMethod(), parametersStr);
            }
            List<VariableYAML> parametersAndValuesVariables = new ArrayList<>();
            // Parameter values are converted recursively through the same dispatcher, so nested
            // containers emit their own variables before this one.
            parametersAndValuesVariables.addAll(content.getParameterValues().stream().map(v -> VariableCreators.getInstance().toVariable(context, v)).flatMap(Collection::stream).toList());
            parametersAndValuesVariables.addAll(values.stream().map(v -> VariableCreators.getInstance().toVariable(context, v)).flatMap(Collection::stream).toList());
            // Elements are referenced only by UUID; their own variables were emitted just above.
            List<String> elementsStr = values.stream().map(v -> "REF " + v.getUuid()).toList();
            return ListUtils.union(parametersAndValuesVariables, List.of(new VariableCollectionYAML(value.getUuid(), newCollectionStr, elementsStr)));
        }
        return Collections.emptyList();
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
        VariableCollectionYAML variableCollectionYAML = (VariableCollectionYAML) v;
        RegexPartsHelper regexPartsHelper = RegexPartsHelper.getInstance();
        String parameters;
        String genericType;

        String variableValue = variableCollectionYAML.getValue().toString();
        // A non-null matcher means the NEW form. Any other text is parsed as an EVAL factory call,
        // which carries no generic type, so its elements are typed java.lang.Object.
        if(regexPartsHelper.getMatcher(variableValue) != null) {
            NewRegexParts parts = regexPartsHelper.getParts(variableValue); // "NEW java.util.ArrayList<java.lang.String>(REF uuid)"
            parameters = parts.getParameters();
            genericType = parts.getGenericType();
        } else {
            CollectionEvalCallParts parts = regexPartsHelper.getCollectionEvalParts(variableValue);
            parameters = parts.getParameters();
            genericType = null;
        }
        List<UuidTypePair> listParameter = parameterExercisedTranslator.convertTypesToUuidTypePair(context, parameters);
        // Parameter pairs come before the element pairs in the returned list.
        return ListUtils.union(listParameter, toUuidTypePairContainer(context, variableCollectionYAML.getElements(), genericType));
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        VariableCollectionYAML variableCollectionYAML = (VariableCollectionYAML) variableYAML;
        String uuid = variableYAML.getName();
        RegexPartsHelper regexPartsHelper = RegexPartsHelper.getInstance();
        String shortCollectionClass;
        String shortGenericCollectionClass;
        String parametersStr;
        String factoryMethod;
        String variableValue = variableCollectionYAML.getValue().toString();
        if(regexPartsHelper.getMatcher(variableValue) != null) {
            NewRegexParts parts = regexPartsHelper.getParts(variableValue);
            shortCollectionClass = parts.getClassName();
            shortGenericCollectionClass = parts.getGenericType();
            parametersStr = parts.getParameters();
            factoryMethod = null;
        } else {
            CollectionEvalCallParts parts = regexPartsHelper.getCollectionEvalParts(variableValue);
            shortCollectionClass = parts.getClassName();
            shortGenericCollectionClass = null;
            parametersStr = parts.getParameters();
            factoryMethod = parts.getMethodName();
        }
        // The short name read from the text is resolved back to its full name through the imports
        // handler.
        String fullCollectionClass = context.getImportsHandler().get(shortCollectionClass);
        String fullCollectionClassForContent = fullCollectionClass;
        // For these collection interface types the content records no class, so only a
        // non-interface class can be stored in the content.
        if (TypeUtil.isListInterface(fullCollectionClass) || TypeUtil.isSetInterface(fullCollectionClass) ||
                 TypeUtil.isMapInterface(fullCollectionClass) || TypeUtil.isQueueInterface(fullCollectionClass) ||
                 TypeUtil.isCollectionInterface(fullCollectionClass) || TypeUtil.isIterableInterface(fullCollectionClass)) {
            fullCollectionClassForContent = null;
        }
        String fullGenericCollectionClass = context.getImportsHandler().getGenericType(shortGenericCollectionClass);
        List<ParameterExercised> parameters = parameterExercisedTranslator.convertTypesToParameterExercised(context, parametersStr);
        // Each element's type comes from the UUID cache, or falls back to the resolved generic
        // type when the cached pair is a null value.
        List<Value> values = parseValues(context, variableCollectionYAML.getElements(), fullGenericCollectionClass);

        // Type of the value: when the collection class is a concrete class and the cached type is known,
        // use the cached type, unless it is java.lang.Object; then use the collection class,
        // mapping default implementations to their interface: ArrayList => List, HashSet => Set.
        // Otherwise use the collection class itself.
        ImmutablePair<String, String> pairType;
        UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
        // The cached pair is used only for a non-interface class. Example: cached java.lang.Object
        // with class java.util.ArrayList gives value type java.util.List.
        if(!uuidTypePair.isNullValue() && fullCollectionClassForContent != null) {
            if(TypeUtil.isObjectClass(uuidTypePair.getFullClassName())) {
                pairType = ClassUtil.extractClassAndGeneric(fullCollectionClass);
                pairType = new ImmutablePair<>(getDefaultInterfaceOrItSelf(pairType.getLeft()), pairType.getRight());
            } else {
                pairType = ClassUtil.extractClassAndGeneric(uuidTypePair.getFullClassName());
            }
        } else {
            pairType = ClassUtil.extractClassAndGeneric(fullCollectionClass);
        }
        // The left part of the chosen pair becomes the value type; its right part, when non-null,
        // overrides the generic type below.
        String fullTypeForValue = pairType.getLeft();

        // If equal, no need to specify the collectionClass, can be get from value_type.
        if(Objects.equals(fullCollectionClassForContent, fullTypeForValue)) {
            fullCollectionClassForContent = null;
        }
        // Use the generic type of the resolved type if it has one
        if(pairType.getRight() != null) {
            fullGenericCollectionClass = pairType.getRight();
        }
        // The factory method is null for the NEW form, so the content distinguishes constructor
        // from factory creation.
        CollectionContent collectionContent = new CollectionContent(fullCollectionClassForContent, parameters, values, factoryMethod);
        Value value = new Value(IxnevioType.COLLECTION, collectionContent, fullTypeForValue, fullGenericCollectionClass, uuid, false);
        value.setUuid(uuid);
        return value;
    }

    /**
     * Null passes through, ArrayList and HashSet map to their interfaces, and any other type is
     * returned unchanged.
     */
    private String getDefaultInterfaceOrItSelf(String type) {
        if(type == null) {
            return null;
        }
        return switch(type) {
            case "java.util.ArrayList" -> "java.util.List";
            case "java.util.HashSet" -> "java.util.Set";
            default -> type;
        };

    }

}
