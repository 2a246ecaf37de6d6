/*
 * Rewrites the suggested content of values on an analysed path into concrete construction forms
 * for generated tests. improveSuggestions runs a test-type-specific provider on the path and adds
 * casts for arguments of overloaded methods. It then walks every value depth-first, turning
 * UNKNOWN or MOCK objects into a builder, a constructor call or a static factory call, and finally
 * runs a provider's after-default hook. Values are mutated in place, with valueUpdated called
 * after each change. The properties map of an UnknownObjectContent is consumed as constructor or
 * factory arguments are drawn from it.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.UnknownObjectContentUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodParameter;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.ReflectionValueFiller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueSuggester {

    /**
     * Class loader used to create providers and reflection helpers and to resolve types for every
     * suggestion.
     */
    private final ClassLoader classLoader;

    public ValueSuggester(ClassLoader classLoader) {

        this.classLoader = classLoader;
    }

    /**
     * Goes through the values in the path and tries to improve
     * on what is suggested as content for them. As an example:
     * if no improvements are made, the suggestion for a parameter
     * would be: 'arg1 = Unknown(obj1)', it will improve it to 'arg1
     * = new ArrayList()', etc.
     * @param testTypeEnum - type of test to suggest
     * @param path - path with values
     * @param methodToMethodInformationListMap - information on methods
     * @param method current
     */
    public void improveSuggestions(TestType testTypeEnum,
                                   Path path,
                                   Map<String, List<MethodInformation>> methodToMethodInformationListMap,
                                   MethodInformation method) {


        // The order matters: the provider hook runs first, then overload casts and per-value
        // improvement, then a freshly created provider runs the after-default hook on the already
        // rewritten values.
        var suggestionProvider = TestSuggestionProviders.createSuggestionProvider(classLoader, testTypeEnum);
        suggestionProvider.improveSuggestionsSpecificForPath(path);
        applyOverloadCasts(path, methodToMethodInformationListMap, method);
        // getListAllValues supplies the root values; improveValue recurses into the nested ones.
        path.getListAllValues().forEach(value -> improveValue(value, testTypeEnum));
        TestSuggestionProviders.createSuggestionProvider(classLoader, testTypeEnum)
                .improveSuggestionsSpecificForPathAfterDefaultImprovements(path);
    }

    /**
     * Acts only when some map entry under this method's name holds more than one method and the
     * path has as many parameters as the method declares.
     */
    private static void applyOverloadCasts(Path path, Map<String, List<MethodInformation>> methodToMethodInformationListMap, MethodInformation method) {
        boolean hasMultipleMethods =
                methodToMethodInformationListMap.entrySet().stream()
                        .anyMatch(e -> e.getValue().size() > 1 && e.getKey().equals(method.getName()));

        // there is more than one method with the same name
        if (hasMultipleMethods && path.getParameters().size() == method.getParameters().size()) {
            // Pairs path arguments with declared parameters by position.
            for (int k = 0; k < path.getParameters().size(); k ++) {
                StackValue stackValue = method.getParameters().get(k).getParserStackValue();
                Value value = path.getParameters().get(k).getValue();
                // An argument whose value type differs from the declared parameter class type gets
                // an explicit cast to the declared type. Null values and already matching types
                // are skipped.
                if (value != null && !stackValue.getClassType().equals(value.getValueType())) {
                    value.setExplicitCastForOverloadedMethods(stackValue.getClassType());
                    value.valueUpdated();
                }
            }
        }
    }

    private void improveValue(Value value, TestType testTypeEnum) {
        if (value == null) {
            return;
        }

        // Nested values come from the real content when there is any, otherwise from the suggested
        // content.
        List<Value> allValues
                = value.getContent() != null ? value.getAllValues() : value.getAllValuesFromSuggestedContent();

        // A single entry is improved directly.
        if (allValues.size() == 1) {
            improveUnknownValue(allValues.get(0), testTypeEnum);
        } else if (allValues.size() > 1) {
            // With several entries, value is removed so the recursion does not revisit it.
            // Removing an absent value changes nothing. Every other value is improved first and
            // value itself last, so inner objects are settled before the outer one is built.
            allValues.remove(value);

            allValues.forEach(v -> improveValue(v, testTypeEnum));
            improveUnknownValue(value, testTypeEnum);
        }
    }

    private void improveUnknownValue(Value unknownValue, TestType testTypeEnum) {
        // Only UNKNOWN and MOCK values are handled. The provider's own improvement goes first,
        // then the generic object rewriting.
        if (List.of(IxnevioType.UNKNOWN, IxnevioType.MOCK).contains(unknownValue.getIxnevioType())) {

            var suggestionProvider = TestSuggestionProviders.createSuggestionProvider(classLoader, testTypeEnum);
            suggestionProvider.improveSuggestion(unknownValue);
            improveUnknownObject(unknownValue, testTypeEnum);
        }
    }

    private void improveUnknownObject(Value value, TestType testTypeEnum) {

        // Values with real content, or of any other type, are left untouched. This guard also
        // covers the recursive calls made from buildParameters.
        if (value.getContent() != null
                || !List.of(IxnevioType.UNKNOWN, IxnevioType.MOCK).contains(value.getIxnevioType())) {
            return;
        }

        UnknownObjectContentUtil unknownObjectContentUtil = new UnknownObjectContentUtil(classLoader);
        // Platform classes are constructed even when the content is not limited to POJO functions.
        boolean platformClass = FunctionsToSkipUtil.isPlatformClass(value.getValueType());
        // Integration tests and platform classes with no suggestion at all get an empty
        // UnknownObjectContent to start from.
        if (value.getSuggestedContent() == null && (testTypeEnum == TestType.INTEGRATION_TEST || platformClass)) {
            value.setSuggestedContent(new UnknownObjectContent(value.getValueType(), new HashMap<>(), true, false));
        }

        // Any other suggestion kind ends processing here. For UNKNOWN values, a suggestion that is
        // not a new-instance, static-return or builder form is cleared, so only constructible
        // forms remain.
        if (!(value.getSuggestedContent() instanceof UnknownObjectContent)) {
            if (value.getIxnevioType() == IxnevioType.UNKNOWN
                    && value.getSuggestedContent() != null
                    && !(value.getSuggestedContent() instanceof UnknownObjectContent)
                    && !(value.getSuggestedContent() instanceof NewInstanceContent)
                    && !(value.getSuggestedContent() instanceof StaticMethodReturnContent)
                    && !(value.getSuggestedContent() instanceof BuilderContent))
            {
                value.setSuggestedContent(null);
                value.valueUpdated();
            }
            return;
        }

        UnknownObjectContent content = (UnknownObjectContent) value.getSuggestedContent();
        // Content that uses non-POJO functions is left as it is unless the class is a platform
        // class.
        if (!content.isOnlyPojoFunctions() && !platformClass){
            return;
        }

        // extraInfo supplies the candidate constructors and static construct functions searched
        // below.
        var extraInfo = unknownObjectContentUtil.getExtraInfo(content);

        // builder pattern
        if (content.isBuilderPattern()) {
            // The builder pattern takes priority. The properties map is handed to BuilderContent
            // unchanged.
            applyBuilder(value, content);
            value.valueUpdated();
            return;
        }

        // match constructor based on properties/fields of the object
        ParserMethodMetadata constructor = findMatchingConstructor(
                content,
                testTypeEnum,
                extraInfo.getConstructors(),
                platformClass);

        // The order of preference is builder, then constructor, then static factory.
        if (constructor != null) {
            applyConstructor(value, constructor, content, testTypeEnum);
            value.valueUpdated();
            return;
        }

        // Falls back to static construct functions, matched by the same rules as constructors.
        constructor =
                findMatchingConstructor(
                        content,
                        testTypeEnum,
                        extraInfo.getStaticConstructFunctions(),
                        platformClass);

        if (constructor != null) {
            applyStaticFactory(value, constructor, content, testTypeEnum);
            value.valueUpdated();
            return;
        }

        // When no way to build the object was found, the content is downgraded by clearing the
        // POJO flag and its recorded properties.
        content.setOnlyPojoFunctions(false);
        content.getPropertiesMap().clear();
        value.valueUpdated();
    }

    private ParserMethodMetadata findMatchingConstructor(UnknownObjectContent content,
                                                         TestType testTypeEnum,
                                                         List<ParserMethodMetadata> constructors,
                                                         boolean isPlatformClass) {

        var unknownObjectContentUtil = new UnknownObjectContentUtil(classLoader);
        var properties = content.getPropertiesMap();
        // Without recorded properties, only integration tests and platform classes get a
        // candidate, chosen by pickConstructor; every other case gets null.
        if (properties == null || properties.isEmpty()) {

            if (testTypeEnum == TestType.INTEGRATION_TEST || isPlatformClass) {

                if (constructors.isEmpty()) {
                    return null;
                }

                return pickConstructor(constructors);
            }
            return null;
        }

        Set<String> propertiesNames = properties.keySet();

        var allFields = unknownObjectContentUtil.getExtraInfo(content).getAllFields();

        // A candidate matches when every property is covered by a parameter with the same name and
        // the field's type, or by a field with a setter or equivalent. For example, properties
        // {id, name} match constructor (String id) if id is a String field and name has a setter.
        // The first match in list order wins.
        for (var constructor : constructors) {
            var parameters = constructor.getParameters();

            boolean allMatch = true;
            for (String propertyName : propertiesNames) {
                boolean match = parameters.stream()
                    .anyMatch(param -> {
                        // A property with no known field can never match a parameter.
                        var fieldProperties = allFields.get(propertyName);
                        if (fieldProperties == null) {
                            return false;
                        }
                        return param.getName().equals(propertyName)
                            && param.getType().equals(fieldProperties.getValueType());
                    });

                if (!match) {
                    var fieldProperties = unknownObjectContentUtil.getExtraInfo(content).getAllFields().get(propertyName);
                    // Falling back to a setter lets a property be set after construction instead
                    // of being passed in.
                    match = fieldProperties != null && fieldProperties.isHasSetterOrEquivalent();
                }

                if (!match) {
                    allMatch = false;
                    break;
                }
            }

            // A candidate with parameters must also pass a reflective trial call on the target; a
            // no-arg candidate is accepted directly.
            if (allMatch &&
                    (constructor.getParameters().isEmpty()
                            || new ReflectionValueFiller(classLoader)
                                    .testReflectiveCall(content.getTarget(), constructor) )){

                return constructor;
            }
        }

        return null;
    }

    /**
     * Returns the sole entry, else the first no-arg candidate, else the earliest one with the
     * fewest parameters; parameter counts [3, 1, 1] pick the second entry. Callers pass a
     * non-empty list.
     */
    private static ParserMethodMetadata pickConstructor(List<ParserMethodMetadata> constructors) {
        if (constructors.size() == 1) {
            return constructors.get(0);
        }

        // if the constructors is a single constructor, we use it
        // if it is not, we'll use the one constructor with the smallest parameter list

        int smallestParameterListSize = -1;
        ParserMethodMetadata smallestConstructor = null;
        for (ParserMethodMetadata constructor : constructors) {
            var parameters = constructor.getParameters();
            if (parameters.isEmpty()) {
                return constructor;
            }

            // -1 means no candidate has been seen yet. The strict comparison keeps the earliest of
            // equal sizes.
            if (smallestParameterListSize == -1
                    || smallestParameterListSize > parameters.size()) {
                smallestParameterListSize = parameters.size();
                smallestConstructor = constructor;
            }
        }

        return smallestConstructor;
    }


    private void applyConstructor(Value value, ParserMethodMetadata constructor, UnknownObjectContent content, TestType testTypeEnum) {
        List<ParameterExercised> parameters = new ArrayList<>();

        Map<String, Value> propertiesMap = content.getPropertiesMap();
        List<ParserMethodParameter> params = constructor.getParameters();
        // Arguments come from buildParameters, which removes the properties it uses;
        // NewInstanceContent then receives only the leftover properties.
        if (!params.isEmpty()) {
            parameters = buildParameters(value, testTypeEnum, params, propertiesMap);
            // When getFormalTypesMap2 is non-empty, the value's generic type is cleared.
            if (constructor.getFormalTypesMap2() != null && !constructor.getFormalTypesMap2().isEmpty()) {
                //drop the generic definition
                value.setGenericValueType(null);
            }
        }
        value.setSuggestedContent(new NewInstanceContent(content.getTarget(), parameters, content.getPropertiesMap(), false, null, false));
    }

    private List<ParameterExercised> buildParameters(Value value, TestType testTypeEnum, List<ParserMethodParameter> params, Map<String, Value> propertiesMap) {
        List<ParameterExercised> parameters;
        List<String> usedPropertyNames = new ArrayList<>();
        parameters = params.stream()
            .map(param -> {
                var name = param.getName();
                var type = param.getType();
                // A parameter named like a property reuses that property's value. Otherwise a
                // fresh Value is built from the parameter type with uuid "<parent uuid>-<name>",
                // for example "v1-count". Either way the argument is then improved recursively.
                var v = propertiesMap.getOrDefault(name, null);
                if (v == null) {
                    v = Value.builder()
                        .ixnevioType(IxnevioType.getIxnevioType(classLoader, type))
                        .valueType(type)
                        .uuid(value.getUuid() + "-" + name)
                        .build();
                } else {
                    usedPropertyNames.add(name);
                }

                // improve value
                improveUnknownObject(v, testTypeEnum);

                return new ParameterExercised(name, v);
            }).toList();

        // Used properties are removed after the stream has finished, so the map passed on holds
        // only properties not already supplied as arguments.
        for (var p : usedPropertyNames) {
            propertiesMap.remove(p);
        }
        return parameters;
    }

    private void applyStaticFactory(Value value, ParserMethodMetadata method, UnknownObjectContent content, TestType testTypeEnum) {
        Map<String, Value> propertiesMap = content.getPropertiesMap();;
        List<ParserMethodParameter> params = method.getParameters();
        List<ParameterExercised> parameters = new ArrayList<>();
        if (!params.isEmpty()) {
                parameters = buildParameters(value, testTypeEnum, params, propertiesMap);
                if (method.getFormalTypesMap2() != null && !method.getFormalTypesMap2().isEmpty()) {
                    //drop the generic definition
                    value.setGenericValueType(null);
                }
            }

        // Arguments are built the same way as in applyConstructor, but recorded as a call to the
        // named static method on the target.
        value.setSuggestedContent(new StaticMethodReturnContent(
                content.getTarget(),
                method.getName(),
                parameters,
                content.getPropertiesMap()));
    }

    /**
     * The properties map is passed as it stands; nothing is consumed from it.
     */
    private void applyBuilder(Value value, UnknownObjectContent content) {
        value.setSuggestedContent(new BuilderContent(
                content.getTarget(),
                content.getPropertiesMap()
        ));
    }

}
