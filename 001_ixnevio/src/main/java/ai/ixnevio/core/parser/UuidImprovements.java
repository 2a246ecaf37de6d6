/*
 * Gives a uuid to each value reachable from a Path that lacks one, using the caller's
 * UuidGenerator. improveUuids makes named passes over parameters, call dependencies, changed
 * fields and changed states, then a pass that dispatches each value by IxnevioType. Container
 * types (object, collection, array, input stream, pair, optional) get their own uuid and then have
 * both their content and their suggested content walked. Leaf types get a uuid only through
 * improveUuidForValueWithUuidSuggestion, keyed by a parameter, field or property name or a
 * positional label. An existing uuid is never replaced, so whichever pass reaches a value first
 * decides its name.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.ARRAY;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.BASIC;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.CLASS;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.COLLECTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.ENUM;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.EXCEPTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.INPUT_STREAM;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OPTIONAL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.PAIR;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.UNKNOWN;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.VOID;

@Singleton
public class UuidImprovements {
    public static UuidImprovements getInstance() {
        return DependencyInjector.getInstanceFromInjector(UuidImprovements.class);
    }

    public void improveUuids(UuidGenerator uuidGenerator, Path newPath) {
        // Parameters go first, so a leaf value shared with a later field or nested property keeps
        // the parameter name as its key; a container-typed parameter value gets nothing from this
        // step.
        newPath.getParameters().forEach(p -> improveUuidForValueWithUuidSuggestion(uuidGenerator, p.getValue(), p.getName()));

        // Only CallDependency instances are visited; other kinds of dependency returned by
        // getAllDependencies are skipped.
        newPath.getAllDependencies().stream()
                .filter(CallDependency.class::isInstance)
                .map(CallDependency.class::cast)
                .forEach(cd -> improveUuidForCallDependency(uuidGenerator, cd));

        // A changed field's final value is keyed by the field name, while a changed state's final
        // value is keyed by its parameter name.
        newPath.getFieldsChanged().forEach(fc -> improveUuidForValueWithUuidSuggestion(uuidGenerator, fc.getFinalStateValue(), fc.getFieldName()));
        newPath.getChangedStates().forEach(fc -> improveUuidForValueWithUuidSuggestion(uuidGenerator, fc.getFinalStateValue(), fc.getParameterName()));

        // Null entries are skipped; each value's getAllValues result is dispatched by ixnevio
        // type.
        newPath.getListAllValues().stream()
                .filter(Objects::nonNull)
                .forEach(v -> v.getAllValues().forEach(v1 -> improveUuidForOneValue(uuidGenerator, v1)));
    }

    /**
     * Each argument value of the called method is keyed by its parameter name. An external call's
     * expected return value is handled only when its type is String; the null suggestion makes its
     * uuid derive from the value type.
     */
    private void improveUuidForCallDependency(UuidGenerator uuidGenerator, CallDependency cd) {
        cd.getMethod().getParameters().forEach(p -> improveUuidForValueWithUuidSuggestion(uuidGenerator, p.getValue(), p.getName()));

        if (cd instanceof ExternalCallDependency externalCallDependency
                && TypeUtil.isString(externalCallDependency.getValueExpectedToBeReturned().getValueType())) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, externalCallDependency.getValueExpectedToBeReturned(), null);
        }
    }

    private void improveUuidForOneValue(UuidGenerator uuidGenerator, Value v) {
        // OBJECT, EXCEPTION and UNKNOWN are all walked as objects. BASIC, NULL, ENUM and
        // PRIVATE_INNER_CLASS_OR_LAMBDA match no branch, so when reached here they stay without a
        // uuid; they get one only through a named pass. CLASS and VOID are leaves keyed "class"
        // and "void".
        if (List.of(OBJECT, EXCEPTION, UNKNOWN).contains(v.getIxnevioType())) {
            improveUuidForObject(uuidGenerator, v);
        } else if (COLLECTION == v.getIxnevioType()) {
            improveUuidForCollection(uuidGenerator, v);
        } else if (ARRAY == v.getIxnevioType()) {
            improveUuidForArray(uuidGenerator, v);
        } else if (INPUT_STREAM == v.getIxnevioType()) {
            improveUuidForInputStream(uuidGenerator, v);
        } else if (PAIR == v.getIxnevioType()) {
            improveUuidForPair(uuidGenerator, v);
        } else if (OPTIONAL == v.getIxnevioType()) {
            improveUuidForOptional(uuidGenerator, v);
        } else if (CLASS == v.getIxnevioType()) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, v, "class");
        } else if (VOID == v.getIxnevioType()) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, v, "void");
        }
    }

    /**
     * The optional itself is keyed "optional". Its wrapped value is keyed "optionalValue" only if
     * it is a leaf; a wrapped container is not walked and gets no uuid here.
     */
    private void improveUuidForOptional(UuidGenerator uuidGenerator, Value v) {
        if (v.getUuid() == null) {
            v.setUuid(uuidGenerator.generateWithKey("optional"));
        }

        if (v.getContent() instanceof OptionalContent optionalContent) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, optionalContent.getValue(), "optionalValue");
        }

        if (v.getSuggestedContent() instanceof OptionalContent optionalContent) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, optionalContent.getValue(), "optionalValue");
        }
    }

    /**
     * The pair itself is keyed "pair". Content and suggested content are handled separately, so a
     * pair can carry both.
     */
    private void improveUuidForPair(UuidGenerator uuidGenerator, Value v) {
        if (v.getUuid() == null) {
            v.setUuid(uuidGenerator.generateWithKey("pair"));
        }

        if (v.getContent() instanceof PairContent pairContent) {
            improveUuidForPairContent(uuidGenerator, pairContent);
        }

        if (v.getSuggestedContent() instanceof PairContent pairContent) {
            improveUuidForPairContent(uuidGenerator, pairContent);
        }
    }

    /**
     * A leaf key or value is named "key" or "value". A container one goes back through
     * improveUuidForOneValue, so its nested values are named too.
     */
    private void improveUuidForPairContent(UuidGenerator uuidGenerator, PairContent pairContent) {
        List<IxnevioType> ixnevioTypesWithNoOtherValueInside = getIxnevioTypesWithNoOtherValueInside();

        Value keyValue = pairContent.getKey();
        if (ixnevioTypesWithNoOtherValueInside.contains(keyValue.getIxnevioType())) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, keyValue, "key");
        } else {
            improveUuidForOneValue(uuidGenerator, keyValue);
        }

        Value valueValue = pairContent.getValue();
        if (ixnevioTypesWithNoOtherValueInside.contains(valueValue.getIxnevioType())) {
            improveUuidForValueWithUuidSuggestion(uuidGenerator, valueValue, "value");
        } else {
            improveUuidForOneValue(uuidGenerator, valueValue);
        }
    }

    /**
     * The collection's uuid, whether it already existed or was just derived from the value type,
     * becomes the prefix for naming its leaf items.
     */
    private void improveUuidForCollection(UuidGenerator uuidGenerator, Value v) {
        String collectionUuid = v.getUuid();
        if (collectionUuid == null) {
            collectionUuid = uuidGenerator.generateWithType(v.getValueType(), null);
            v.setUuid(collectionUuid);
        }

        if (v.getContent() instanceof CollectionContent collectionContent) {
            improveUuidForValuesAndParameters(uuidGenerator, collectionContent.getParameters(),
                    collectionContent.getValues(), collectionUuid);
        }

        if (v.getSuggestedContent() instanceof CollectionContent collectionContent) {
            improveUuidForValuesAndParameters(uuidGenerator, collectionContent.getParameters(),
                    collectionContent.getValues(), collectionUuid);
        }
    }

    private void improveUuidForArray(UuidGenerator uuidGenerator, Value v) {
        String arrayUuid = v.getUuid();
        if (arrayUuid == null) {
            arrayUuid = uuidGenerator.generateWithType(v.getValueType(), null);
            v.setUuid(arrayUuid);
        }

        if (v.getContent() instanceof ArrayContent arrayContent) {
            // Array values are copied from the map into a list. The map's iteration order
            // therefore sets the item numbers.
            improveUuidForCollectionOrArrayValues(uuidGenerator, new ArrayList<>(arrayContent.getValues().values()), arrayUuid);
        }

        if (v.getSuggestedContent() instanceof ArrayContent arrayContent) {
            improveUuidForCollectionOrArrayValues(uuidGenerator, new ArrayList<>(arrayContent.getValues().values()), arrayUuid);
        }
    }

    /**
     * Same steps as for a collection: take the existing uuid or derive one from the type, then use
     * it as the item prefix for both contents.
     */
    private void improveUuidForInputStream(UuidGenerator uuidGenerator, Value v) {
        String collectionUuid = v.getUuid();
        if (collectionUuid == null) {
            collectionUuid = uuidGenerator.generateWithType(v.getValueType(), null);
            v.setUuid(collectionUuid);
        }

        if (v.getContent() instanceof InputStreamContent inputStreamContent) {
            improveUuidForValuesAndParameters(uuidGenerator, inputStreamContent.getParameters(),
                    inputStreamContent.getValues(), collectionUuid);
        }

        if (v.getSuggestedContent() instanceof InputStreamContent inputStreamContent) {
            improveUuidForValuesAndParameters(uuidGenerator, inputStreamContent.getParameters(),
                    inputStreamContent.getValues(), collectionUuid);
        }
    }

    /**
     * Item numbers are 1-based and positional. With name "list1" and items leaf, container, leaf,
     * the leaves are keyed list1Item1 and list1Item3; the container takes position 2 but gets a
     * type-derived uuid through improveUuidForOneValue.
     */
    private void improveUuidForCollectionOrArrayValues(UuidGenerator uuidGenerator, List<Value> valuesList, String name) {
        IntStream.range(0, valuesList.size())
                .forEach(it -> {
                    Value collectionValue = valuesList.get(it);
                    if (getIxnevioTypesWithNoOtherValueInside().contains(collectionValue.getIxnevioType())) {
                        improveUuidForValueWithUuidSuggestion(uuidGenerator, collectionValue, name + "Item" + (it + 1));
                    } else {
                        improveUuidForOneValue(uuidGenerator, collectionValue);
                    }
                });
    }

    /**
     * Named parameters are handled before positional values, so a value found in both keeps its
     * parameter name rather than an ItemN key.
     */
    private void improveUuidForValuesAndParameters(UuidGenerator uuidGenerator, List<ParameterExercised> parameters, List<Value> listValues, String name) {
        parameters.forEach(p -> improveUuidForValueWithUuidSuggestion(uuidGenerator, p.getValue(), p.getName()));

        improveUuidForCollectionOrArrayValues(uuidGenerator, listValues, name);
    }

    /**
     * An object without a uuid gets one from its value type. Named suggestions are used only for
     * its inner leaf values.
     */
    private void improveUuidForObject(UuidGenerator uuidGenerator, Value v) {
        if (v.getUuid() == null) {
            v.setUuid(uuidGenerator.generateWithType(v.getValueType(), null));
        }

        if (v.getContent() instanceof ObjectContent newInstanceContent) {
            improveUuidForObjectContent(uuidGenerator, newInstanceContent);
        }

        if (v.getSuggestedContent() instanceof ObjectContent newInstanceContent) {
            improveUuidForObjectContent(uuidGenerator, newInstanceContent);
        }
    }

    private void improveUuidForObjectContent(UuidGenerator uuidGenerator, ObjectContent objectContent) {
        // Constructor parameters are keyed by parameter name, and properties and builder
        // properties by their map keys. Parameters run first, so a value found as both keeps the
        // parameter name. Inner container values get no uuid from this method.
        objectContent.getParameters().forEach(p -> improveUuidForValueWithUuidSuggestion(uuidGenerator, p.getValue(), p.getName()));

        objectContent.getPropertiesMap().forEach((uuidSuggestion, value) ->
                improveUuidForValueWithUuidSuggestion(uuidGenerator, value, uuidSuggestion));

        if (objectContent instanceof BuilderContent builderContent) {
            builderContent.getBuilderProperties().forEach((uuidSuggestion, value) ->
                    improveUuidForValueWithUuidSuggestion(uuidGenerator, value, uuidSuggestion));
        }
    }

    /**
     * A value gets a uuid only when it has none yet and is a leaf type; a container passed here is
     * left alone. Its own walk names it later.
     */
    private void improveUuidForValueWithUuidSuggestion(UuidGenerator uuidGenerator, Value value, String uuidSuggestion) {
        if (value.getUuid() == null) {
            if (getIxnevioTypesWithNoOtherValueInside().contains(value.getIxnevioType())) {
                // without a suggestion the uuid is derived from the value type
                if (StringUtils.isEmpty(uuidSuggestion)) {
                    value.setUuid(uuidGenerator.generateWithType(value.getValueType(), null));
                } else {
                    value.setUuid(uuidGenerator.generateWithKey(uuidSuggestion));
                }
            }
        }
    }

    /**
     * Leaf types hold no nested values, so they can be named directly. A new list is built on
     * every call, including once per item in improveUuidForCollectionOrArrayValues.
     */
    private List<IxnevioType> getIxnevioTypesWithNoOtherValueInside() {
        return List.of(BASIC, NULL, ENUM, CLASS, PRIVATE_INNER_CLASS_OR_LAMBDA, VOID);
    }
}
