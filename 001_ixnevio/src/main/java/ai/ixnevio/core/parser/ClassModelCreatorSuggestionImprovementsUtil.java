/*
 * Rewrites the suggested contents of a path's values so that generated tests can build them. The
 * path goes through a test-type-specific handler first. Static-call dependencies are then
 * reconciled with each other. Next every value is walked recursively, with nested values handled
 * before the value that holds them, and uuids are improved last. Each value is dispatched on its
 * IxnevioType. UNKNOWN, MOCK, EXCEPTION and THIS values may become a constructor call, a builder,
 * a static factory call or a filled not-to-mock value, and otherwise stay mocked. Collections,
 * StringBuilders and arrays returned by reflection get their own rewrites. Values are changed in
 * place, and valueUpdated() is called after most changes.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.common.util.UnknownObjectContentUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContentExtraInfo;
import ai.ixnevio.core.extractor.input.value.packagenottomock.ValueCreatorForPackagesNotToMock;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;
import ai.ixnevio.core.smt.z3.expression.PackagesToNotMock;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok's UtilityClass makes the class final with a private constructor, so every member here is
 * static and reached through the class name.
 */
@Slf4j
@UtilityClass
public class ClassModelCreatorSuggestionImprovementsUtil {

    /**
     * Order matters here. The handler's path-level tweaks and the static-call reconciliation run
     * before the per-value pass, and uuid improvement runs last. Its input includes the uuids that
     * createParameters assigns while constructor and factory arguments are built.
     */
    public static void improveSuggestions(TestType testType, Path newPath, UuidGenerator uuidGenerator) {
        TestHandlerFactory.getTestHandler(testType).improveSuggestionsSpecificForPath(newPath);

        updateReflectionCallForStaticCalls(newPath);

        // Each root value gets fresh visited and not-to-mock sets. A value reachable from two
        // roots can therefore be improved once per root, while within one root's walk each uuid is
        // handled once.
        newPath.getListAllValues().forEach(v ->
                improveSuggestionForValue(v, testType, new HashSet<>(), new HashSet<>())
        );

        // Runs after all suggestions are rewritten, so it sees argument values re-keyed as
        // parentUuid-paramName.
        UuidImprovements.getInstance().improveUuids(uuidGenerator, newPath);
    }

    /**
     * Looks at every static call whose result expression reports that the static method cannot be
     * called. It then asks checkAndUpdateReflectionFlagIfSameCallIsBeingMocked to change the
     * result of a twin call that reports it can.
     */
    static void updateReflectionCallForStaticCalls(Path newPath) {
        // Only StaticCallDependency instances are kept, so the casts below and in
        // checkAndUpdateReflectionFlagIfSameCallIsBeingMocked cannot fail.
        List<Dependency> staticCallDependencies = newPath.getAllDependencies().stream().filter(StaticCallDependency.class::isInstance).toList();

        // A dependency never matches itself in the inner search, because the outer one must report
        // false and the matched one must report true.
        for (int i = 0; i < staticCallDependencies.size(); i++) {
            StaticCallDependency staticCallDependency = (StaticCallDependency) staticCallDependencies.get(i);
            if (staticCallDependency.getCreateExpressionForStaticCallResult() != null && !staticCallDependency.getCreateExpressionForStaticCallResult().isCanCallStaticMethod()) {
                checkAndUpdateReflectionFlagIfSameCallIsBeingMocked(staticCallDependency, staticCallDependencies);
            }
        }
    }

    /**
     * A twin has the same called class, the same signature and the same parameter types, and its
     * result reports that the static method can be called. Only the first twin in list order gets
     * changeResult(false); the break stops the search.
     */
    static void checkAndUpdateReflectionFlagIfSameCallIsBeingMocked(StaticCallDependency staticCallDependency, List<Dependency> staticCallDependencies) {
        for (Dependency callDependency : staticCallDependencies) {
            StaticCallDependency otherStaticCallDependency = ((StaticCallDependency) callDependency);
            if (Objects.equals(otherStaticCallDependency.getClassBeingCalled(), staticCallDependency.getClassBeingCalled()) &&
                    isSameMethodExercisedWithSameParameters(otherStaticCallDependency.getMethod(), staticCallDependency.getMethod()) &&
                    otherStaticCallDependency.getCreateExpressionForStaticCallResult() != null &&
                    otherStaticCallDependency.getCreateExpressionForStaticCallResult().isCanCallStaticMethod()) {
                otherStaticCallDependency.getCreateExpressionForStaticCallResult().changeResult(false);
                break;
            }
        }
    }

    /**
     * Despite the name, argument values are not compared. Two calls match when their signatures
     * are equal and their parameters agree position by position on value type only.
     */
    static boolean isSameMethodExercisedWithSameParameters(MethodCallInfo previousMethodExercised, MethodCallInfo currentMethodExercised) {
        return Objects.equals(previousMethodExercised.getSignature(), currentMethodExercised.getSignature()) &&
                areParameterListsSame(previousMethodExercised.getParameters(), currentMethodExercised.getParameters());
    }

    /**
     * Lists of different length never match. Otherwise only getValueType of each parameter's value
     * is compared, so foo("a") and foo("b") with String arguments count as the same call. Two
     * empty lists count as the same.
     */
    static boolean areParameterListsSame(List<ParameterInfo> previousMethodExercised, List<ParameterInfo> currentMethodExercised) {
        if (previousMethodExercised.size() != currentMethodExercised.size()) {
            return false;
        }
        for (int i = 0; i < previousMethodExercised.size(); i++) {
            ParameterInfo previousParameterExercised = previousMethodExercised.get(i);
            ParameterInfo currentParameterExercised = currentMethodExercised.get(i);

                if (!Objects.equals(previousParameterExercised.getValue().getValueType(), currentParameterExercised.getValue().getValueType())) {
                    return false;
                }
            }
        return true;
    }

    /**
     * Recursive, post-order walk. A null value does nothing. A uuid seen before ends the call,
     * which also stops cycles. A null uuid is never recorded, so such values are not deduplicated.
     * getAllValues appears to include the value itself. With one element, only that element is
     * improved. With more, the value is removed from the list, every other entry is walked first,
     * and the value is improved last. An empty list improves nothing.
     */
    public static void improveSuggestionForValue(Value valueToImproveSuggestion, TestType testType,
                                                  Set<String> uuidsAlreadyEvaluated, Set<String> valueCreatedForPackagesNotToMockSet) {
        if (valueToImproveSuggestion == null) return;

        String uuid = valueToImproveSuggestion.getUuid();
        // The uuid is recorded before any recursion, so a child that refers back to this value
        // returns at once instead of looping.
        if (uuid != null) {
            if (uuidsAlreadyEvaluated.contains(uuid)) {
                return;
            }
            uuidsAlreadyEvaluated.add(uuid);
        }

        List<Value> allValuesFromSuggestedContent = valueToImproveSuggestion.getAllValues();

        if (allValuesFromSuggestedContent.size() == 1) {
            Value value = allValuesFromSuggestedContent.get(0);
            improveSuggestionForOneValue(value, testType, valueCreatedForPackagesNotToMockSet);
        }
        else if (allValuesFromSuggestedContent.size() > 1){
            // The removal uses equals and changes the list returned by getAllValues. Without it
            // the value would recurse into itself and then stop at the visited check, skipping its
            // own improvement in that call.
            allValuesFromSuggestedContent.remove(valueToImproveSuggestion);
            allValuesFromSuggestedContent.forEach(v -> improveSuggestionForValue(v, testType, uuidsAlreadyEvaluated, valueCreatedForPackagesNotToMockSet));
            improveSuggestionForOneValue(valueToImproveSuggestion, testType, valueCreatedForPackagesNotToMockSet);
        }
    }

    /**
     * Any type not listed in these four branches is left unchanged.
     */
    static void improveSuggestionForOneValue(Value value, TestType testType, Set<String> valueCreatedForPackagesNotToMockSet) {
        IxnevioType ixnevioType = value.getIxnevioType();
        // MOCK and THIS values reach adjustContentIfCandidateForPojo but stop at its first guard.
        // Only UNKNOWN and EXCEPTION values can become POJO constructions.
        if (List.of(IxnevioType.UNKNOWN, IxnevioType.MOCK, IxnevioType.EXCEPTION, IxnevioType.THIS).contains(ixnevioType)) {
            TestHandlerFactory.getTestHandler(testType).improveSuggestion(value);
            adjustContentIfCandidateForPojo(value, testType, valueCreatedForPackagesNotToMockSet);
        }
        else if (ixnevioType == IxnevioType.COLLECTION) {
            String valueType = value.getValueType();
            // A collection type is only reworked when TypeUtil has no default implementation for
            // it and RealMethodCallerUtil reports no default constructor.
            if (TypeUtil.getDefaultImplementation(valueType) == null && !RealMethodCallerUtil.hasDefaultConstructor(valueType)) {
                adjustContentIfCandidateForCollection(value, testType);
            }
        }
        else if (ixnevioType == IxnevioType.STRING_BUILDER) {
            improveSuggestionForStringBuilder(value);
        }
        else if (ixnevioType == IxnevioType.ARRAY) {
            improveSuggestionForArrayFromReflection(value);
        }
    }

    /**
     * When the suggested array content records a reflection call that returned it, that call's
     * return content replaces the array. The value is turned into an UNKNOWN value with its
     * content cleared. Arrays without such a call are not changed.
     */
    private static void improveSuggestionForArrayFromReflection(Value value) {
        if (value.getSuggestedContent() instanceof ArrayContent arrayContent &&
                arrayContent.getArrayReturnFromReflectionCall() != null) {
            MethodReturnContentFromValue arrayReturnReflectionCallContent = arrayContent.getArrayReturnFromReflectionCall();
            value.setContent(null);
            value.setIxnevioType(IxnevioType.UNKNOWN);
            value.setSuggestedContent(arrayReturnReflectionCallContent);
            value.valueUpdated();
        }

    }

    /**
     * A value holding StringBuilderContent becomes an UNKNOWN value whose suggestion is a
     * constructor call on its own type. That call takes one argument named "str" carrying the init
     * value, or no arguments when there is none. Other content is left as is.
     */
    private static void improveSuggestionForStringBuilder(Value value) {
        if (!(value.getContent() instanceof StringBuilderContent stringBuilderContent)) return;

        List<ParameterExercised> parameters =  new ArrayList<>();

        Value initValue = stringBuilderContent.getInitValue();
        if (initValue != null) {
            parameters.add(new ParameterExercised("str", initValue));
        }

        value.setContent(null);
        value.setIxnevioType(IxnevioType.UNKNOWN);
        value.setSuggestedContent(new NewInstanceContent(value.getValueType(), parameters));
        value.valueUpdated();
    }

    /**
     * Finds a way to build a collection class. A constructor is tried first, then a static
     * factory, and if neither fits the value is turned UNKNOWN without valueUpdated being called.
     * The lookup uses a new UnknownObjectContent with an empty properties map, and classNotToMock
     * is false. For an integration test the candidate with the fewest arguments is taken. For
     * other test types the field loop is empty, so the first candidate that passes the reflection
     * check is taken.
     */
    static void adjustContentIfCandidateForCollection(Value valueToFill, TestType testType) {
        CollectionContent savedCollectionContent = null;
        // An existing CollectionContent is kept so its other data survives. Only its construction
        // details are overwritten below.
        if (valueToFill.getSuggestedContent() instanceof CollectionContent collectionContent) {
            savedCollectionContent = collectionContent;
        }

        String valueToFillValueType = valueToFill.getValueType();

        UnknownObjectContent unknownObjectContent = new UnknownObjectContent(valueToFillValueType, new HashMap<>(), true, false);
        UnknownObjectContentExtraInfo extraInfo = UnknownObjectContentUtil.getExtraInfo(unknownObjectContent);

        MethodMetadata constructorMetadata = findQualifiedConstructFunctionMetadata(unknownObjectContent, testType, extraInfo.getConstructors(), false);
        if (constructorMetadata != null) {
            createNewInstanceContentWithUnknownObjectContent(valueToFill, constructorMetadata, unknownObjectContent, testType, Set.of());

            // The cast holds because createNewInstanceContentWithUnknownObjectContent always sets
            // a NewInstanceContent as the suggestion.
            NewInstanceContent newInstanceContent = (NewInstanceContent) valueToFill.getSuggestedContent();

            if (savedCollectionContent == null) {
                // With no earlier collection content, a new one is built with the constructor
                // arguments and an empty element list.
                savedCollectionContent = new CollectionContent(valueToFillValueType, newInstanceContent.getParameters(), List.of());
            } else {
                savedCollectionContent.setParameters(newInstanceContent.getParameters());
            }

            valueToFill.setSuggestedContent(savedCollectionContent);
            valueToFill.valueUpdated();
            return;
        }

        MethodMetadata staticConstructFunctionMetadata = findQualifiedConstructFunctionMetadata(unknownObjectContent, testType, extraInfo.getStaticConstructFunctions(), false);
        if (staticConstructFunctionMetadata != null) {
            createStaticMethodReturnContentWithUnknownObjectContent(valueToFill, staticConstructFunctionMetadata, unknownObjectContent, testType, Set.of());

            // The cast holds because createStaticMethodReturnContentWithUnknownObjectContent
            // always sets a StaticMethodReturnContent.
            StaticMethodReturnContent staticMethodReturnContent = (StaticMethodReturnContent) valueToFill.getSuggestedContent();

            if (savedCollectionContent == null) {
                savedCollectionContent = new CollectionContent(valueToFillValueType, staticMethodReturnContent.getParameters(), List.of(), staticMethodReturnContent.getMethod());
            } else {
                savedCollectionContent.setParameters(staticMethodReturnContent.getParameters());
                savedCollectionContent.setFactoryMethod(staticMethodReturnContent.getMethod());
                // The class taken from the static content replaces the collection class, and the
                // factory method and its arguments are stored alongside it.
                savedCollectionContent.setCollectionClass(staticMethodReturnContent.getTarget());
            }

            valueToFill.setSuggestedContent(savedCollectionContent);
            valueToFill.valueUpdated();
            return;
        }

        valueToFill.setIxnevioType(IxnevioType.UNKNOWN);
    }

    /**
     * Tries to make an UNKNOWN or EXCEPTION value constructible like a POJO, or else prepares it
     * to be mocked.
     */
    public static void adjustContentIfCandidateForPojo(Value valueToFill, TestType testType, Set<String> valueCreatedForPackagesNotToMockSet) {
        // By operator precedence this returns when content is already set, or when the type is
        // neither UNKNOWN nor EXCEPTION. It also returns when PackagesToNotMock reports the type
        // as a package to mock.
        if (valueToFill.getContent() != null || !IxnevioType.UNKNOWN.equals(valueToFill.getIxnevioType()) && !IxnevioType.EXCEPTION.equals(valueToFill.getIxnevioType())) {
            return;
        } else if (PackagesToNotMock.isPackageToMock(valueToFill.getValueType())) {
            return;
        }

        // Functional-interface types, Iterable types and CharSequence types are never turned into
        // POJO constructions.
        if (TypeUtil.isFromJavaFunctionPackage(valueToFill.getValueType())) {
            return;
        } else if (TypeUtil.isIterableInterface(valueToFill.getValueType())) {
            return;
        } else if (TypeUtil.isCharSequence(valueToFill.getValueType())) {
            return; // ignore CharSequence
        }

        boolean classNotToMock = PackagesToNotMock.isClassTypeToNotMock(valueToFill.getValueType());

        // A value with no suggestion gets a starting one only in integration tests or for classes
        // not to mock. Object or date types that FunctionsToSkipUtil says need a mock are skipped.
        // A special default suggestion wins if there is one. Otherwise an empty
        // UnknownObjectContent is seeded so the POJO search below can run on it.
        if (valueToFill.getSuggestedContent() == null && (testType == TestType.INTEGRATION_TEST || classNotToMock)) {
            if (FunctionsToSkipUtil.isObjectClassOrDateThatNeedsMock(valueToFill)) {
                return;
            }

            Content defaultSuggestion = SpecialClassTestDefaultSuggestion.getDefaultSuggestion(valueToFill.getValueType());
            if (defaultSuggestion != null) {
                valueToFill.setSuggestedContent(defaultSuggestion);
                valueToFill.valueUpdated();
                return;
            }

            UnknownObjectContent unknownObjectContent = new UnknownObjectContent(valueToFill.getValueType(), new HashMap<>(), true, false);
            valueToFill.setSuggestedContent(unknownObjectContent);
        }

        // The POJO search runs only for unknown-object suggestions flagged as using only POJO
        // functions, or for classes not to mock. Any other UNKNOWN value with some other kind of
        // content falls to the branch below.
        if (valueToFill.getSuggestedContent() instanceof UnknownObjectContent unknownObjectContent && (unknownObjectContent.isOnlyPojoFunctions() || classNotToMock)) {
            UnknownObjectContentExtraInfo extraInfo = UnknownObjectContentUtil.getExtraInfo(unknownObjectContent);

            // When a builder pattern has already been found, a BuilderContent is built without a
            // setter search. Its setter map is empty and it takes all recorded properties.
            if (unknownObjectContent.isBuilderPattern()) {
                valueToFill.setSuggestedContent(new BuilderContent(unknownObjectContent.getTarget(), new HashMap<>(), unknownObjectContent.getPropertiesMap()));
                valueToFill.valueUpdated();
                return;
            }

            tryToCreatePojo(valueToFill, unknownObjectContent, extraInfo, testType, classNotToMock, valueCreatedForPackagesNotToMockSet);
        } else if (valueToFill.getIxnevioType() == IxnevioType.UNKNOWN &&
                valueToFill.getSuggestedContent() != null &&
                !(valueToFill.getSuggestedContent() instanceof UnknownObjectContent) &&
                !(valueToFill.getSuggestedContent() instanceof NewInstanceContent) &&
                !(valueToFill.getSuggestedContent() instanceof StaticMethodReturnContent) &&
                !(valueToFill.getSuggestedContent() instanceof BuilderContent)) {
            // other kinds of suggested content are discarded for unknown values
            valueToFill.setSuggestedContent(null);
            valueToFill.valueUpdated();
        }
    }

    /**
     * Tries the construction routes in a fixed order: a covering constructor, then the builder
     * with setters, then a covering static factory, then the not-to-mock value creator. Any
     * failure leaves the value mocked. Each success calls valueUpdated and returns, except the
     * not-to-mock route, whose success returns at once.
     */
    private static void tryToCreatePojo(Value valueToFill, UnknownObjectContent unknownObjectContent,
                                        UnknownObjectContentExtraInfo extraInfo, TestType testType, boolean classNotToMock,
                                        Set<String> valueCreatedForPackagesNotToMockSet) {
        log.info("POJO: Trying to find a construction for possible POJO {} ({})", valueToFill.getUuid(), valueToFill.getValueType());
        MethodMetadata constructorMetadata = findQualifiedConstructFunctionMetadata(unknownObjectContent, testType, extraInfo.getConstructors(), classNotToMock);
        if (constructorMetadata != null) {
            createNewInstanceContentWithUnknownObjectContent(valueToFill, constructorMetadata, unknownObjectContent, testType, valueCreatedForPackagesNotToMockSet);
            valueToFill.valueUpdated();
            log.info("POJO: Found constructor - setter match for POJO {} ({})", valueToFill.getUuid(), valueToFill.getValueType());
            return;
        }
        if (extraInfo.isHasBuilder()) {
            Map<String, Value> setterMap = new HashMap<>();
            // setterMap is filled by canBuilderAndSetterCoverAllAttributes with the properties
            // that must go through setters. On success those properties have already been removed
            // from the properties map given to the BuilderContent.
            if (canBuilderAndSetterCoverAllAttributes(testType, unknownObjectContent, classNotToMock, setterMap)) {
                valueToFill.setSuggestedContent(new BuilderContent(unknownObjectContent.getTarget(), setterMap, unknownObjectContent.getPropertiesMap()));
                valueToFill.valueUpdated();
                log.info("POJO: Found builder - setter match for POJO {} ({})", valueToFill.getUuid(), valueToFill.getValueType());
                return;
            }
        }
        MethodMetadata staticConstructFunctionMetadata = findQualifiedConstructFunctionMetadata(unknownObjectContent, testType, extraInfo.getStaticConstructFunctions(), classNotToMock);
        if (staticConstructFunctionMetadata != null) {
            createStaticMethodReturnContentWithUnknownObjectContent(valueToFill, staticConstructFunctionMetadata, unknownObjectContent, testType, valueCreatedForPackagesNotToMockSet);
            valueToFill.valueUpdated();
            log.info("POJO: Found static construct function - setter match for POJO {} ({})", valueToFill.getUuid(), valueToFill.getValueType());
            return;
        }

        // This is the same check as the classNotToMock flag, computed again from the value type.
        // When the creator's valueFiller reports success, the value keeps whatever the filler set.
        if (PackagesToNotMock.isClassTypeToNotMock(valueToFill.getValueType())) {
            ValueCreatorForPackagesNotToMock valueCreatorForPackagesNotToMock = new ValueCreatorForPackagesNotToMock(valueToFill);
            if (valueCreatorForPackagesNotToMock.valueFiller(valueCreatedForPackagesNotToMockSet)) {
                return;
            }
        }
        // In the mock fallback the content stops being treated as POJO-only and its recorded
        // properties are dropped. Throwable types also lose their suggestion entirely.
        unknownObjectContent.setOnlyPojoFunctions(false);
        unknownObjectContent.getPropertiesMap().clear();
        if (TypeUtil.isThrowable(valueToFill.getValueType())) {
            valueToFill.setSuggestedContent(null);
        }
        valueToFill.valueUpdated();
        log.info("POJO: Unfortunately, we can't find a match for constructor/builder/static construct function, and with setters to cover all involved attributes for this potential POJO {} ({}).  Therefore it will be mocked.", valueToFill.getUuid(), valueToFill.getValueType());
    }

    /**
     * Picks the constructor or factory used to build the object. With no recorded properties in an
     * integration test, or for a class not to mock, the candidate with the fewest parameters wins
     * and no reflection check runs. Otherwise it returns the first candidate that covers every
     * recorded property and passes the reflection check, or null if none does.
     */
    static MethodMetadata findQualifiedConstructFunctionMetadata(UnknownObjectContent unknownObjectContent, TestType testType,
                                                                 List<MethodMetadata> constructFunctionList, boolean classNotToMock) {

        Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
        if (propertiesMap.isEmpty() && (testType == TestType.INTEGRATION_TEST || classNotToMock)) {
            if (constructFunctionList.isEmpty()) {
                return null;
            }
            return findMinimumArgsConstructorData(constructFunctionList);
        }

        Set<String> nameOfFieldsInvolved = propertiesMap.keySet();
        Map<String, FieldProperties> allFields = UnknownObjectContentUtil.getExtraInfo(unknownObjectContent).getAllFields();
        List<MethodMetadata> constructFunctionListToSort = new ArrayList<>(constructFunctionList);
        if (TypeUtil.isThrowable(unknownObjectContent.getTarget())) {
            // Only Throwable candidates are sorted by parameter count, so the smallest matching
            // constructor wins. List.sort is stable, so equal counts keep their given order. Other
            // types are tried in list order.
            constructFunctionListToSort.sort(Comparator.comparingInt(o -> o.getParameters().size()));
        }

        for (MethodMetadata metadata : constructFunctionListToSort) {
            List<MethodParameterMetadata> parameters = metadata.getParameters();

            boolean allFieldMatch = true;
            for (String fieldName : nameOfFieldsInvolved) {
                // A property is covered by a parameter with the same name whose type equals the
                // field's declared type. A property missing from allFields is never covered this
                // way.
                boolean fieldCovered = parameters.stream().anyMatch(param -> {
                    FieldProperties fieldProperties = allFields.get(fieldName);
                    if (fieldProperties == null) {
                        return false;
                    }

                    return param.getName().equals(fieldName) && param.getType().equals(fieldProperties.getValueType());
                });

                if (!fieldCovered) {
                    FieldProperties fieldProperties = allFields.get(fieldName);
                    boolean hasStringParamInConstructor = parameters.stream().anyMatch(methodParameterMetadata -> TypeUtil.isString(methodParameterMetadata.getType()));
                    // The fallback is a setter or an equivalent. For a Throwable with a "message"
                    // property, a constructor with any String parameter also covers it. For
                    // example, a Throwable with props {message, code}, where code has a setter, is
                    // matched by a (String s) constructor.
                    if (parameters.isEmpty() || !TypeUtil.isThrowable(unknownObjectContent.getTarget()) || !"message".equals(fieldName) || !hasStringParamInConstructor)
                        fieldCovered = fieldProperties != null && fieldProperties.isHasSetterOrEquivalent();
                    else fieldCovered = true;
                }

                if (!fieldCovered) {
                    allFieldMatch = false;
                    break;
                }
            }
            // A candidate is only accepted when RealMethodCallerUtil confirms by reflection that
            // it can be invoked on the target class.
            if (allFieldMatch && RealMethodCallerUtil.testConstructFunctionWithReflection(unknownObjectContent.getTarget(), metadata, null)) {
                return metadata;
            }
        }

        return null;
    }

    /**
     * Decides whether a builder plus setters can set every recorded property. An empty properties
     * map succeeds only in integration tests or for classes not to mock. In that case
     * builderPattern is set and the setter map stays empty.
     */
    static boolean canBuilderAndSetterCoverAllAttributes(TestType testType, UnknownObjectContent unknownObjectContent, boolean classNotToMock, Map<String, Value> setterMap) {
        Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
        if (propertiesMap.isEmpty()) {
            if (testType != TestType.INTEGRATION_TEST && !classNotToMock) {
                return false;
            }

            unknownObjectContent.setBuilderPattern(true);
            return true;
        }

        Set<String> nameOfFieldsInvolved = propertiesMap.keySet();
        Map<String, FieldProperties> allFields = UnknownObjectContentUtil.getExtraInfo(unknownObjectContent).getAllFields();

        // Any uncovered property returns false at once. On that path setterMap may already hold
        // some entries, but the properties map is left unchanged.
        for (String fieldName : nameOfFieldsInvolved) {
            FieldProperties fieldProperties = allFields.get(fieldName);
            boolean fieldCovered = false;
            // A recorded property name that is not a key of allFields counts as not covered. A
            // field with both a builder function and a setter goes to
            // the builder.
            if (fieldProperties != null && fieldProperties.isHasBuilderFunction()) {
                fieldCovered = true;
            } else if (fieldProperties != null && fieldProperties.isHasSetterOrEquivalent()) {
                fieldCovered = true;
                setterMap.put(fieldName, propertiesMap.get(fieldName));
            }

            if (!fieldCovered) {
                return false;
            }
        }

        // Setter-only properties are removed after the loop, not inside it, because
        // nameOfFieldsInvolved is a live view of the map's keys. Removing while iterating over
        // that view would throw ConcurrentModificationException.
        for (String key : setterMap.keySet()) {
            propertiesMap.remove(key);
        }

        return true;
    }

    /**
     * Returns a zero-parameter candidate as soon as one is found. Otherwise it returns the first
     * candidate with the strictly smallest parameter count. For counts [2, 1, 1] it returns the
     * second entry. An empty list returns null.
     */
    static MethodMetadata findMinimumArgsConstructorData(List<MethodMetadata> constructFunctionMetadata) {
        if (constructFunctionMetadata.size() == 1) {
            return constructFunctionMetadata.get(0);
        }

        int min = -1;
        MethodMetadata res = null;
        for (MethodMetadata metadata : constructFunctionMetadata) {
            List<MethodParameterMetadata> list = metadata.getParameters();
            if (list.isEmpty()) {
                return metadata;
            }

            if (min == -1) {
                min = list.size();
                res = metadata;
            } else if (list.size() < min) {
                min = list.size();
                res = metadata;
            }
        }

        return res;
    }

    /**
     * Builds the constructor-call suggestion. A no-argument constructor leaves the argument list
     * empty. Otherwise createParameters builds the arguments and removes the properties they
     * consume from the shared map. The remaining properties travel with the NewInstanceContent. A
     * constructor with formal type mappings clears the value's generic type.
     */
    static void createNewInstanceContentWithUnknownObjectContent(Value valueToFill, MethodMetadata constructor,
                                                                 UnknownObjectContent unknownObjectContent, TestType testType,
                                                                 Set<String> valueCreatedForPackagesNotToMockSet) {
        List<ParameterExercised> parameters = new ArrayList<>();
        Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
        List<MethodParameterMetadata> constructorArgs = constructor.getParameters();

        if (!constructorArgs.isEmpty()) {
            parameters = createParameters(valueToFill, testType, constructorArgs, propertiesMap, valueCreatedForPackagesNotToMockSet);
            if (constructor.getFormalTypesMapClass() != null && !constructor.getFormalTypesMapClass().isEmpty()) {
                valueToFill.setGenericValueType(null);
            }
        }

        valueToFill.setSuggestedContent(new NewInstanceContent(unknownObjectContent.getTarget(), parameters, unknownObjectContent.getPropertiesMap()));
    }

    /**
     * Builds one argument per declared parameter, matching recorded properties by parameter name.
     * A Throwable's String parameter with no match takes the "message" property. A matched value
     * is re-keyed to parentUuid-paramName and its listeners are told. An unmatched parameter gets
     * a new value typed from the parameter with the same uuid pattern. For example, parent "v1"
     * and parameter "name" give "v1-name".
     */
    static List<ParameterExercised> createParameters(Value valueToFill, TestType testType,
                                                     List<MethodParameterMetadata> constructorArgs,
                                                     Map<String, Value> propertiesMap,
                                                     Set<String> valueCreatedForPackagesNotToMockSet) {
        List<String> fieldsToRemoveFromProperties = new ArrayList<>();

        List<ParameterExercised> parameters = constructorArgs.stream().map(metadata -> {
            String name = metadata.getName();
            String valueType = metadata.getType();
            Value fieldValue = propertiesMap.getOrDefault(name, null);
            if (fieldValue == null && TypeUtil.isThrowable(valueToFill.getValueType()) && TypeUtil.isString(metadata.getType())) {
                fieldValue = propertiesMap.getOrDefault("message", null);
                if (fieldValue != null)
                    fieldsToRemoveFromProperties.add("message");
            }

            if (fieldValue == null) {
                 fieldValue = Value.builder()
                        .ixnevioType(IxnevioType.getIxnevioType(valueType))
                        .valueType(valueType)
                        .uuid(valueToFill.getUuid() + "-" + name)
                        .build();
            } else {
                // re-key the existing value as a parameter and notify its listeners
                fieldValue.setUuid(valueToFill.getUuid() + "-" + name);
                // The lambda below needs an effectively final reference, and fieldValue is
                // reassigned above.
                Value finalFieldValue = fieldValue;
                fieldValue.getValueListeners().forEach(it -> it.valueChanged(finalFieldValue, true, new HashSet<>()));

                fieldsToRemoveFromProperties.add(name);
            }

            // Each argument gets the same POJO treatment, so nested objects can become constructor
            // or factory calls too. They share the same not-to-mock set.
            adjustContentIfCandidateForPojo(fieldValue, testType, valueCreatedForPackagesNotToMockSet);

            return new ParameterExercised(name, fieldValue);
        }).toList();

        // Consumed properties are removed only after the stream finishes, because the mapping step
        // still reads propertiesMap. A name listed twice is harmless, since a second remove does
        // nothing.
        for (String field : fieldsToRemoveFromProperties) {
            propertiesMap.remove(field);
        }

        return parameters;
    }

    /**
     * Works like the constructor case, but records the factory method's name. The value's generic
     * type is also cleared when it differs from the factory's generic return type.
     */
    static void createStaticMethodReturnContentWithUnknownObjectContent(Value valueToFill, MethodMetadata staticConstructFunctionMetadata, UnknownObjectContent unknownObjectContent, TestType testType, Set<String> valueCreatedForPackagesNotToMockSet) {

        Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
        List<MethodParameterMetadata> functionArgs = staticConstructFunctionMetadata.getParameters();
        List<ParameterExercised> parameters = new ArrayList<>();

        if (!functionArgs.isEmpty()) {
            parameters = createParameters(valueToFill, testType, functionArgs, propertiesMap, valueCreatedForPackagesNotToMockSet);
            if (staticConstructFunctionMetadata.getFormalTypesMapClass() != null && !staticConstructFunctionMetadata.getFormalTypesMapClass().isEmpty()) {
                valueToFill.setGenericValueType(null);
            }
        }

        // This check runs even for a no-argument factory. A value whose generic type was already
        // cleared above matches only a factory whose generic return type is also null.
        if (!Objects.equals(valueToFill.getGenericValueType(), staticConstructFunctionMetadata.getGenericReturnType())) {
            valueToFill.setGenericValueType(null);
        }
        valueToFill.setSuggestedContent(new StaticMethodReturnContent(unknownObjectContent.getTarget(), staticConstructFunctionMetadata.getName(), parameters, unknownObjectContent.getPropertiesMap()));
    }
}
