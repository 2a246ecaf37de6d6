/*
 * Completes a Value tree with concrete content. Nodes that are already filled are kept, suggested
 * content is adopted when present, and the rest get defaults chosen by their IxnevioType. The
 * public fill method dispatches to private helpers per type, and container helpers call fill back
 * on their children, so the walk recurses through pairs, arrays, collections, iterators, streams,
 * optionals and object constructor, method and builder arguments. Basic values are memoized in the
 * shared uuid-to-object map, so nodes with the same uuid receive the same default. Nodes that
 * cannot be built become mocks, and each handled type branch calls valueUpdated on the node after
 * filling it.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ReflectionValueFillerUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.smt.z3.expression.PackagesToNotMock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

@Slf4j
public class SuggestedValueFiller {
    /**
     * Supplied by the caller and written to here: maps a value uuid to the basic object chosen for
     * it, so every node carrying that uuid ends up with the same object.
     */
    private final Map<String, Object> mapUuidObject;

    public SuggestedValueFiller(Map<String, Object> mapUuidObject) {
        this.mapUuidObject = mapUuidObject;
    }

    /**
     * Entry point and the recursion target of every container helper; a null value is ignored.
     * Order matters: a node already filled only has its basic value recorded. Otherwise suggested
     * content is copied in first, and if that leaves a BASIC, ENUM or CLASS node filled, the
     * switch is skipped so the suggestion wins over a generated default.
     */
    public void fill(Value valueToFill, String name) {
        if (valueToFill != null) {
            if (valueToFill.isFilled()) {
                treatFilledBasicValue(valueToFill, mapUuidObject);
                return;
            }
            if (valueToFill.getSuggestedContent() != null) {
                valueToFill.setContent(valueToFill.getSuggestedContent().copy());
                valueToFill.valueUpdated();
            }
            if(valueToFill.isFilled() && List.of(IxnevioType.BASIC, IxnevioType.ENUM, IxnevioType.CLASS).contains(valueToFill.getIxnevioType())) {
                treatFilledBasicValue(valueToFill, mapUuidObject);
                return;
            }
            // Types not listed here, such as NULL, VOID or ANY, fall to default and are left as
            // they are.
            switch (valueToFill.getIxnevioType()) {
                case BASIC:
                    fillBasicValue(valueToFill, name, mapUuidObject);
                    valueToFill.valueUpdated();
                    break;
                case OBJECT, EXCEPTION:
                    fillObjectValue(valueToFill);
                    valueToFill.valueUpdated();
                    break;
                case UNKNOWN, MOCK:
                    fillUnknownValue(valueToFill);
                    valueToFill.valueUpdated();
                    break;
                case ARRAY:
                    fillArrayValue(valueToFill, name);
                    valueToFill.valueUpdated();
                    break;
                case COLLECTION:
                    fillCollectionValue(valueToFill, name);
                    valueToFill.valueUpdated();
                    break;
                case ITERATOR:
                    fillIteratorValue(valueToFill, name);
                    valueToFill.valueUpdated();
                    break;
                case INPUT_STREAM:
                    fillInputStreamValue(valueToFill, name);
                    valueToFill.valueUpdated();
                    break;
                case OPTIONAL:
                    fillOptionalValue(valueToFill, name);
                    valueToFill.valueUpdated();
                    break;
                case PAIR:
                    fillPairValue(valueToFill, name);
                    valueToFill.valueUpdated();
                    break;
                case ENUM:
                    // A raw java.lang.Enum declares no constants of its own, so its type is
                    // replaced by a default enum type name before constants are read.
                    if ("java.lang.Enum".equals(valueToFill.getValueType())){
                        valueToFill.setValueType(ReflectionValueFillerUtil.getDefaultSpecialStringValue("enum"));
                    }
                    // The name at index 0 of the returned constants becomes the content.
                    String[] enumConstantNames = ClassUtil.getEnumConstantNames(valueToFill.getValueType());
                    valueToFill.setContent(RegularContent.create(enumConstantNames[0]));
                    valueToFill.valueUpdated();
                    break;
                    case CLASS:
                        fillClassValue(valueToFill);
                        valueToFill.valueUpdated();
                        break;
                // This branch has no break and drops into default, which only breaks.
                case STRING_BUILDER:
                    fillStringBuilderValue(valueToFill);
                    valueToFill.valueUpdated();
                default:
                    break;
            }
        }
    }

    /**
     * Records the content of a BASIC node that has no suggested content, so a later fillBasicValue
     * on the same uuid reuses it instead of generating a new default. Other types, and values with
     * a suggestion, leave the map untouched.
     */
    private void treatFilledBasicValue(Value valueToFill, Map<String, Object> mapUuidObject) {
        if(valueToFill.getIxnevioType() == IxnevioType.BASIC &&
                valueToFill.getSuggestedContent() == null) {
            mapUuidObject.put(valueToFill.getUuid(), valueToFill.getContentValue());
        }
    }

    /**
     * Handles a node whose content cannot be generated directly. Real object content (not the
     * unknown placeholder) is promoted to OBJECT and its children are filled. Character sequences
     * become Strings filled with the uuid as name. Exceptions keep their type. Anything else
     * becomes MOCK. The last two cases drop the suggested content.
     */
    private void fillUnknownValue(Value valueToFill) {
        if (valueToFill.getContent() instanceof ObjectContent
        && ! (valueToFill.getContent() instanceof UnknownObjectContent)) {
            valueToFill.setIxnevioType(IxnevioType.OBJECT);
            fillObjectValue(valueToFill);
        } else if (TypeUtil.isCharSequence(valueToFill.getValueType())) {
            valueToFill.setValueType("java.lang.String");
            fillBasicValue(valueToFill, valueToFill.getUuid(), mapUuidObject);
            // Keeps the suggestion in step with the newly built String content when a suggestion
            // existed.
            if (valueToFill.getSuggestedContent() != null) {
                valueToFill.setSuggestedContent(valueToFill.getContent());
            }
            // Returns early so the String content just built is not cleared below.
            return;
        }else if (valueToFill.getIxnevioType() == IxnevioType.EXCEPTION) {
            valueToFill.setSuggestedContent(null);
        } else {
            valueToFill.setIxnevioType(IxnevioType.MOCK);
            valueToFill.setSuggestedContent(null);
            // For classes in the packages not to mock, the generic type is dropped as well.
            if (PackagesToNotMock.isClassTypeToNotMock(valueToFill.getValueType())) {
                valueToFill.setGenericValueType(null);
            }
        }
        // All branches except the character-sequence one leave the node with null content.
        valueToFill.setContent(null);
    }

    /**
     * Content is the class name taken from the generic type. A null, empty or "?" generic gives
     * java.lang.Object and leaves the generic type as it was; otherwise the generic type is
     * rewritten to its standardized name. Example: generic "?" yields content java.lang.Object.
     */
    private static void fillClassValue(Value valueToFill) {
        String className = ClassUtil.standardTypeName(valueToFill.getGenericValueType());
        if (StringUtils.isEmpty(valueToFill.getGenericValueType()) || "?".equals(valueToFill.getGenericValueType())) {
            className = "java.lang.Object";
        } else {
            valueToFill.setGenericValueType(className);
        }
        valueToFill.setContent(RegularContent.create(className));
    }

    /**
     * Existing pair content only has its key and value filled, named name+Key and name+Value.
     * Otherwise key and value types are parsed from the generic type, and two new child Values are
     * typed through getIxnevioType and named by the parent uuid plus Key or Value; for example,
     * uuid e1 gives e1Key and e1Value. A missing or unparsable generic falls back to an
     * Object-to-Object entry.
     */
    private void fillPairValue(Value valueToFill, String name) {
        if (valueToFill.getContent() instanceof PairContent pairContent) {
            fill(pairContent.getKey(), name + "Key");
            fill(pairContent.getValue(), name + "Value");
        } else {
            String genericValueType = valueToFill.getGenericValueType();
            if (genericValueType == null) {
                createObjectEntry(valueToFill);
                return;
            }
            ImmutablePair<String, String> generics = ClassUtil.extractMapKeyValuePairFromGenericValue(genericValueType);
            if (generics==null) {
                createObjectEntry(valueToFill);
                return;
            }
            // Each side is split again into its raw class and its own generic part, which becomes
            // the child's generic type.
            ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(generics.getLeft());
            Value keyValue = Value.builder().ixnevioType(IxnevioType.getIxnevioType(pair.getLeft())).valueType(pair.getLeft()).genericValueType(pair.getRight()).uuid(valueToFill.getUuid() + "Key").build();
            pair = ClassUtil.extractClassAndGeneric(generics.getRight());
            Value valueValue = Value.builder().ixnevioType(IxnevioType.getIxnevioType(pair.getLeft())).valueType(pair.getLeft()).genericValueType(pair.getRight()).uuid(valueToFill.getUuid() + "Value").build();
            fill(keyValue, keyValue.getUuid());
            fill(valueValue, valueValue.getUuid());
            valueToFill.setContent(new PairContent(keyValue, valueValue));
        }
    }

    /**
     * Sets the generic type to two Objects and builds UNKNOWN key and value children, which fill
     * sends down the unknown-value path before they are wrapped in the pair.
     */
    private void createObjectEntry(Value value) {
            value.setGenericValueType("java.lang.Object, java.lang.Object");
            Value keyValue = Value.builder().ixnevioType(IxnevioType.UNKNOWN).valueType("java.lang.Object").uuid(value.getUuid() + "Key").build();
            Value valueValue = Value.builder().ixnevioType(IxnevioType.UNKNOWN).valueType("java.lang.Object").uuid(value.getUuid() + "Value").build();
            fill(keyValue, keyValue.getUuid());
            fill(valueValue, valueValue.getUuid());
            value.setContent(new PairContent(keyValue, valueValue));
    }

    /**
     * Null content becomes an empty array in both the content and the suggested content. Existing
     * array content has each element filled under name+Item, and the suggestion's elements too.
     * Any other content is left unchanged.
     */
    private void fillArrayValue(Value valueToFill, String name) {
        if (valueToFill.getContent() == null) {
            valueToFill.setContent(new ArrayContent(Map.of()));
            valueToFill.setSuggestedContent(new ArrayContent(Map.of()));
        } else if (valueToFill.getContent() instanceof ArrayContent arrayContent) {
            arrayContent.getValues().forEach((key, value) -> fill(value, name + "Item"));
            if (valueToFill.getSuggestedContent() instanceof ArrayContent suggestedArrayContent) {
                suggestedArrayContent.getValues().forEach((key, value) -> fill(value, name + "Item"));
            }
        }
    }

    /**
     * Existing collection content, and a suggested collection if present, has its parameters and
     * items filled. Any other content is replaced by a new empty collection in both slots.
     */
    private void fillCollectionValue(Value valueToFill, String name) {
        if (valueToFill.getContent() instanceof CollectionContent collectionContent) {
            fillCollectionContent(name, collectionContent);
            if (valueToFill.getSuggestedContent() instanceof CollectionContent suggestedCollectionContent) {
                fillCollectionContent(name, suggestedCollectionContent);
            }
        } else {
            // Two separate ArrayList instances, so content and suggestion never share one list.
            valueToFill.setContent(new CollectionContent(new ArrayList<>()));
            valueToFill.setSuggestedContent(new CollectionContent(new ArrayList<>()));
        }
    }

    /**
     * Parameters keep their own names, and items are numbered from 1; for example, name list gives
     * listItem1, listItem2.
     */
    private void fillCollectionContent(String name, CollectionContent collectionContent) {
        collectionContent.getParameters().forEach(p -> fill(p.getValue(), p.getName()));
        IntStream.range(0, collectionContent.getValues().size())
                .forEach(it -> fill(collectionContent.getValues().get(it), name + "Item" + (it + 1)));
    }

    /**
     * Retypes the node to OBJECT. Existing constructor content has its parameters filled;
     * otherwise a no-argument constructor call of the node's type becomes the content.
     */
    private void fillStringBuilderValue(Value valueToFill) {
        valueToFill.setIxnevioType(IxnevioType.OBJECT);
        if(valueToFill.getContent() instanceof NewInstanceContent) {
            fillObjectValue(valueToFill);
        }else {
            valueToFill.setContent(new NewInstanceContent(valueToFill.getValueType(), new ArrayList<>()));
        }
    }

    /**
     * A null iterator is backed by an empty java.util.List value whose uuid is the iterator uuid
     * plus Collection and which carries the iterator's generic type. Otherwise the backing
     * collection of the existing iterator content is filled.
     */
    private void fillIteratorValue(Value valueToFill, String name) {
        if (valueToFill.getContent() == null) {
            Value emptyCollectionValue = Value.builder()
                    .ixnevioType(IxnevioType.COLLECTION)
                    .content(new CollectionContent(List.of()))
                    .valueType("java.util.List")
                    .uuid(valueToFill.getUuid() + "Collection")
                    .genericValueType(valueToFill.getGenericValueType())
                    .build();
            valueToFill.setContent(new IteratorContent(emptyCollectionValue));
        } else {
            // Requires the content to be IteratorContent; the cast fails on anything else.
            IteratorContent iteratorContent = (IteratorContent) valueToFill.getContent();
            fill(iteratorContent.getCollectionValue(), name + "Item");
        }
    }

    /**
     * Existing stream content has its parameters and items filled. Otherwise stream content for
     * the node's type is installed with an empty item list and null as the last argument.
     */
    private void fillInputStreamValue(Value valueToFill, String name) {
        if (valueToFill.getContent() instanceof InputStreamContent inputStreamContent) {
            inputStreamContent.getParameters().forEach(p -> fill(p.getValue(), p.getName()));
            inputStreamContent.getValues().forEach(value -> fill(value, name + "Item"));
        } else {
            valueToFill.setContent(new InputStreamContent(valueToFill.getValueType(), List.of(), null));
        }
    }

    /**
     * Null content becomes an empty optional wrapping a NULL-typed value whose uuid is the node
     * uuid plus Empty, and nothing further is filled. Otherwise the content must be
     * OptionalContent, and its inner value is filled under name+Optional.
     */
    private void fillOptionalValue(Value valueToFill, String name) {
        if (valueToFill.getContent() == null) {
            Value value = Value.builder().ixnevioType(IxnevioType.NULL).uuid(valueToFill.getUuid() + "Empty").build();
            valueToFill.setContent(OptionalContent.create(value));
            return;
        }
        OptionalContent optionalContent = (OptionalContent) valueToFill.getContent();
        fill(optionalContent.getValue(), name + "Optional");
    }

    /**
     * Null content on a non-exception node, or the unknown placeholder, goes to fillUnknownValue;
     * an exception with null content stays empty. Otherwise property values are filled under their
     * property names, then the arguments of whichever construction form the content has.
     */
    private void fillObjectValue(Value valueToFill) {
        if (valueToFill.getContent() == null && valueToFill.getIxnevioType() != IxnevioType.EXCEPTION ||
                valueToFill.getContent() instanceof  UnknownObjectContent ) {
            fillUnknownValue(valueToFill);
            return;
        }

        // This check is independent of the chain below, so content matching ObjectContent and one
        // of the later types gets both filled.
        if (valueToFill.getContent() instanceof ObjectContent objectContent) {
            objectContent.getPropertiesMap().forEach((name, value) -> fill(value, name));
        }

        if (valueToFill.getContent() instanceof NewInstanceContent newInstanceContent) {
            newInstanceContent.getParameters().forEach(p -> fill(p.getValue(), p.getName()));
        } else if (valueToFill.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
            staticMethodReturnContent.getParameters().forEach(p -> fill(p.getValue(), p.getName()));
        } else if (valueToFill.getContent() instanceof MethodReturnContentFromNewInstance methodReturnContentFromNewInstance) {
            methodReturnContentFromNewInstance.getConstructorParameters().forEach(p -> fill(p.getValue(), p.getName()));
            methodReturnContentFromNewInstance.getParameters().forEach(p -> fill(p.getValue(), p.getName()));
        } else if (valueToFill.getContent() instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
            // The receiver value is filled before the call's own parameters.
            fill(methodReturnContentFromValue.getLocalVariableValue(), "localVariable");
            methodReturnContentFromValue.getParameters().forEach(p -> fill(p.getValue(), p.getName()));
        } else if (valueToFill.getContent() instanceof BuilderContent builderContent) {
            builderContent.getBuilderProperties().forEach((name,value)->fill(value,name));
        }
    }

    /**
     * Public and static so it can run against any uuid map. A uuid already in the map reuses its
     * stored object. Otherwise a String gets a default derived from name and any other type gets
     * the type's default; the result is stored under the uuid even when none was found and an
     * error is logged. Example: two calls with uuid u1 return the same object, and the second
     * skips generation.
     */
    public static void fillBasicValue(Value valueToFill, String name, Map<String, Object> mapUuidObject) {
        Object defaultValue;
        if ((valueToFill.getUuid() != null) && mapUuidObject.containsKey(valueToFill.getUuid())) {
            defaultValue = mapUuidObject.get(valueToFill.getUuid());
        } else {
            if (TypeUtil.isString(valueToFill.getValueType())) {
                defaultValue = ReflectionValueFillerUtil.createDefaultValueForString(name);
            } else {
                defaultValue = TypeUtil.defaultValue(valueToFill.getValueType());
                if (defaultValue==null) {
                    log.error("Could not find default value for type {}", valueToFill.getValueType());
                }
            }
            mapUuidObject.put(valueToFill.getUuid(), defaultValue);
        }
        valueToFill.setContent(RegularContent.create(defaultValue));
    }

    /**
     * Turns the exercised method's return value into an EXCEPTION of the given type, clearing the
     * generic type, suggestion, content and fixed flag. A value already typed EXCEPTION is left as
     * is, keeping its current exception type. The same object is returned in both cases.
     */
    public Value fillWithException(InputParameter inputParameter, String exceptionToThrow) {
        Value returnValue = inputParameter.getMethodExercised().getReturnValue();
        if (returnValue.getIxnevioType()!= IxnevioType.EXCEPTION) {
            returnValue.setIxnevioType(IxnevioType.EXCEPTION);
            returnValue.setValueType(exceptionToThrow);
            returnValue.setGenericValueType(null);
            returnValue.setSuggestedContent(null);
            returnValue.setContent(null);
            returnValue.setFixed(false);
            returnValue.valueUpdated();
        }
        return returnValue;
    }

    /**
     * Only UNKNOWN values become MOCK and are notified; values of other types are left alone.
     */
    public void fillStaticUnknownWithMock(Value value) {
        if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
            value.setIxnevioType(IxnevioType.MOCK);
            value.valueUpdated();
        }
    }

}
