/*
 * Lets the executor model calls on plain data objects without a real call. Getters and setters
 * read and write a property map held in the object's suggested content: NewInstanceContent for
 * constructed objects, UnknownObjectContent for values of unknown origin. Builder chains use the
 * same map. TransitiveCallInstructionHandler first calls handlePojoCall, then updatePojoContent
 * for unknown variables. Any call that is not a getter or setter turns tracking off on unknown
 * content and clears its map. propagateStaticReturn walks back through method-return contents and
 * resets each value to UNKNOWN.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.common.util.UnknownObjectContentUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContentExtraInfo;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.ParserStackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.smt.z3.expression.CallStateFlags;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class PojoCallHelper {

    /**
     * This loader is used for every class lookup: the cached class wrappers, type checks and the
     * extra field information.
     */
    private final ClassLoader classLoader;
    public PojoCallHelper(ClassLoader classLoader){
        this.classLoader = classLoader;
    }

    /**
     * Tracks getter, setter and builder calls on POJO-like values.
     *
     * @return true if the call was handled here
     */
    public boolean handlePojoCall(MethodExecutionState execution, MethodCallInstruction instruction,
                                         String methodName, Value variable, Value returnValue){
        Content content = variable.getSuggestedContent();
        // JDK types and results of static calls are never tracked. The caller then falls back to
        // normal call handling.
        if(variable.getValueType().startsWith("java.") || content instanceof StaticMethodReturnContent){
            return false;
        }
        ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, variable.getValueType());
        boolean valueUpdated = false;
        Map<String, Value> propertiesMap;
        List<ParameterExercised> parameters;
        UnknownObjectContent unknownObjectContent = null;
        // For a constructed object, getters can also fall back to the constructor arguments that
        // were recorded with the new-instance content.
        if(content instanceof NewInstanceContent newInstanceContent){
            propertiesMap = newInstanceContent.getPropertiesMap();
            parameters = newInstanceContent.getParameters();
        }else if(content == null || content instanceof UnknownObjectContent){
            // A value with no content starts tracking here. The new content is attached to the
            // variable before the method name is checked, so the checks below can still disable
            // it.
            if(content == null){
                unknownObjectContent = new UnknownObjectContent(variable.getValueType(), null, true, false);
                variable.setSuggestedContent(unknownObjectContent);
                variable.valueUpdated();
            } else {
                unknownObjectContent = (UnknownObjectContent) content;
                // Existing unknown content takes part only while it is still marked as POJO-only
                // or as a builder. Builder calls go to handleBuilderCall and skip the
                // getter/setter logic entirely.
                if(unknownObjectContent.isOnlyPojoFunctions() || unknownObjectContent.isBuilderPattern()){
                    if(unknownObjectContent.isBuilderPattern()){
                        return handleBuilderCall(execution, instruction, variable, unknownObjectContent, returnValue);
                    }
                } else {
                    return false;
                }
            }
            propertiesMap = unknownObjectContent.getPropertiesMap();
            // Unknown content has no constructor arguments, so its getters can only read from the
            // property map.
            parameters = new ArrayList<>();
        } else {
            return false;
        }
        // The flag is true only on the unknown-content path. Constructed objects are never
        // disqualified below.
        boolean onlyPojoFunctions = unknownObjectContent != null;
        // One non-accessor call is enough to stop modelling the object. Clearing the map makes
        // later calls return false at the isOnlyPojoFunctions check.
        if(!classWrapper.isGetterOrSetter(methodName, true)){
            if(onlyPojoFunctions){
                unknownObjectContent.setOnlyPojoFunctions(false);
                unknownObjectContent.getPropertiesMap().clear();
            }
            return false;
        }
        String fieldName = classWrapper.getFieldName(methodName, true);
        if(fieldName == null){
            return false;
        }
        if(classWrapper.isGetter(methodName, true)){
            valueUpdated = loadPropertyValue(instruction, propertiesMap, parameters, fieldName);
        }else{
            valueUpdated = setProperty(execution, instruction, propertiesMap, fieldName, unknownObjectContent);
        }
        // An UNKNOWN variable reports false even after a getter or setter was applied. This lets
        // the caller go on to updatePojoContent and a normal dependency.
        if(variable.getIxnevioType() == IxnevioType.UNKNOWN){
            variable.valueUpdated();
            return false;
        }
        return valueUpdated;
    }

    /**
     * Runs after a call on an UNKNOWN variable. It records each getter's result under its field
     * name, so repeated calls of the same getter give the same value. For example, two getName()
     * calls share the first return value. Setters return VOID and change nothing here.
     */
    public void updatePojoContent(String methodName, Value variable, Value returnValue){
        if(!(variable.getSuggestedContent() instanceof UnknownObjectContent unknownObjectContent) || !unknownObjectContent.isOnlyPojoFunctions()){
            return;
        }
        ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, variable.getValueType());
        // A call that is not an accessor, or one that ends in an exception, means the object can
        // no longer be treated as plain data.
        if(!classWrapper.isGetterOrSetter(methodName, true) || returnValue.getIxnevioType() == IxnevioType.EXCEPTION){
            unknownObjectContent.setOnlyPojoFunctions(false);
            unknownObjectContent.getPropertiesMap().clear();
            return;
        }
        String fieldName = classWrapper.getFieldName(methodName, true);
        if(fieldName == null){
            unknownObjectContent.setOnlyPojoFunctions(false);
            unknownObjectContent.getPropertiesMap().clear();
            return;
        }
        if(returnValue.getIxnevioType() == IxnevioType.VOID){
            return;
        }
        // The first getter result becomes the stored value. Later results of the same getter are
        // copied from it instead of replacing it.
        if(unknownObjectContent.getPropertiesMap().containsKey(fieldName)){
            Value alreadyExistingValue = unknownObjectContent.getPropertiesMap().get(fieldName);
            returnValue.copyWithCopySuggestedListener(classLoader, alreadyExistingValue);
        } else {
            unknownObjectContent.getPropertiesMap().put(fieldName, returnValue);
        }
    }

    /**
     * Accepts three kinds of builder calls: a field setter that returns the builder itself and
     * takes one argument of compatible type, build() with no arguments, or an adder for a
     * collection field. When one matches, the same UnknownObjectContent is passed on to the call's
     * result, so every step of a chain fills one shared property map.
     */
    private boolean handleBuilderCall(MethodExecutionState execution, MethodCallInstruction instruction,
                                             Value variable, UnknownObjectContent unknownObjectContent, Value returnValue) {
        List<Parameter2> parameters = instruction.getParameters();
        ParserStackValue returnStackValue = instruction.getReturnOfMethodCall();
        String methodName = instruction.getMethodName();
        boolean added = false;
        if(Objects.equals(variable.getValueType(), returnStackValue.getClassType()) && parameters.size() == 1){
            UnknownObjectContentExtraInfo unknownObjectContentExtraInfo =
                    new UnknownObjectContentUtil(classLoader).getExtraInfo(unknownObjectContent);
            Parameter2 p = parameters.get(0);
            // Builder setters are matched by a field whose name equals the method name. The
            // argument's type must be the field's type or a subclass of it.
            FieldProperties fieldProperties = unknownObjectContentExtraInfo.getAllFields().get(methodName);
            ClassUtil classUtil = new ClassUtil(classLoader);
            if(fieldProperties != null &&
                    classUtil.isSecondClassInheritsFromFirstOrSame(fieldProperties.getValueType(), p.getParserStackValue().getClassType())){
                // The key is the method name. This matches the field name because of the lookup
                // above.
                unknownObjectContent.getPropertiesMap().put(methodName, p.getParserStackValue().getValue());
                added = true;
            }
        }
        if(!added && "build".equals(instruction.getMethodName()) && parameters.isEmpty()){
            added = true;
        }
        if(!added && addCollectionProperty(methodName, parameters, unknownObjectContent, execution)){
            added = true;
        }
        if(added){
            returnValue.setSuggestedContent(unknownObjectContent);
            returnStackValue.updateValue(returnValue);
            return true;
        } else {
            // Any other builder method is logged as a failure and is not modelled.
            execution.getSmtSolver().recordFailure(
                    ExpressionCreatorFailureReasons.METHOD_CALL_BUILDER_FUNCTION_NOT_ATTRIBUTE);
            return false;
        }
    }

    private boolean addCollectionProperty(String methodName, List<Parameter2> parameters,
                                          UnknownObjectContent unknownObjectContent, MethodExecutionState execution) {
        UnknownObjectContentExtraInfo unknownObjectContentExtraInfo =
                new UnknownObjectContentUtil(classLoader).getExtraInfo(unknownObjectContent);
        Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
        // Adder methods are matched by adding "s" to their name; for example, tag(...) fills a
        // field called tags. Only collection-typed fields qualify.
        String pluralFiledName = methodName + "s";
        FieldProperties fieldProperties = unknownObjectContentExtraInfo
                .getAllFields().get(pluralFiledName);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if(fieldProperties != null && typeUtil.isCollection(fieldProperties.getValueType())) {
            // For a map field, both argument types must equal the key and value types taken from
            // the field's generic type. The two values are then stored as one PAIR entry.
            if (typeUtil.isMap(fieldProperties.getValueType()) && parameters.size() == 2 &&
                    parameters.get(0).getParserStackValue() != null && parameters.get(1).getParserStackValue() != null) {
                ImmutablePair<String, String> keyValueType = ClassUtil
                        .extractMapKeyValuePairFromGenericValue(fieldProperties.getGenericType());
                if (keyValueType == null) {
                    return false;
                }
                if (Objects.equals(parameters.get(0).getType(), keyValueType.getLeft()) &&
                        Objects.equals(parameters.get(1).getType(), keyValueType.getRight())) {
                    PairContent pairContent = new PairContent(parameters.get(0).getParserStackValue().getValue(),
                            parameters.get(1).getParserStackValue().getValue());
                    Value pair = Value.builder()
                            .ixnevioType(IxnevioType.PAIR)
                            .content(pairContent)
                            .build();
                    addToCollection(execution, propertiesMap, pluralFiledName, fieldProperties, pair);
                    return true;
                }
            } else if(!typeUtil.isMap(fieldProperties.getValueType()) && parameters.size() == 1 &&
                    parameters.get(0).getParserStackValue() != null &&
                    Objects.equals(parameters.get(0).getType(), fieldProperties.getGenericType())){
                addToCollection(execution, propertiesMap, pluralFiledName, fieldProperties,
                        parameters.get(0).getParserStackValue().getValue());
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the collection value the first time it is needed and puts it in the map. Later calls
     * append to the same value. If the stored value's suggested content is not a
     * CollectionContent, the cast below throws.
     */
    private static void addToCollection(MethodExecutionState execution, Map<String, Value> propertiesMap,
                                               String pluralFiledName, FieldProperties fieldProperties,
                                               Value collectionValue) {
        Value collectionUowner;
        if(propertiesMap.containsKey(pluralFiledName)){
            collectionUowner = propertiesMap.get(pluralFiledName);
        }else {
            collectionUowner = execution.getValueFactory()
                    .createValueFromTypeAndGenericType(fieldProperties.getValueType(), fieldProperties.getGenericType());
            propertiesMap.put(pluralFiledName, collectionUowner);
        }
        if(collectionUowner.getSuggestedContent() == null){
            collectionUowner.setSuggestedContent(new CollectionContent(new ArrayList<>()));
        }
        CollectionContent collectionContent = (CollectionContent) collectionUowner.getSuggestedContent();
        collectionContent.getValues().add(collectionValue);
    }

    /**
     * @return true if the property was stored
     */
    private static boolean setProperty(MethodExecutionState execution, MethodCallInstruction instruction,
                                              Map<String, Value> properties, String fieldName, UnknownObjectContent unknownObjectContent) {
        // This assumes a setter with at least one parameter, and the first one is used. If the
        // stack holds no value yet, a fresh value of the parameter's type stands in for it.
        ParserStackValue paramStackValue = instruction.getParameters().get(0).getParserStackValue();
        Value paramValue = paramStackValue.getValue();
        if(paramValue == null){
            paramValue = execution.getValueFactory().createNewValue(paramStackValue.getClassType(),
                    paramStackValue.getGenericType());
        }
        // Setting the same field twice on unknown content disables tracking. A constructed object
        // (unknownObjectContent null) just has the earlier value overwritten.
        if(properties.containsKey(fieldName) && unknownObjectContent != null){
            unknownObjectContent.setOnlyPojoFunctions(false);
            unknownObjectContent.getPropertiesMap().clear();
            return false;
        } else {
            properties.put(fieldName, paramValue);
            return true;
        }
    }

    private static boolean loadPropertyValue(MethodCallInstruction instruction,
                                             Map<String, Value> properties, List<ParameterExercised> parameters,
                                             String fieldName) {
        // The property map takes priority. For a constructed object, a constructor argument with
        // the same name is used next; for example, new Foo(name) followed by getName() returns
        // that argument.
        Value gettedValue = properties.get(fieldName);
        ParameterExercised alreadyExercised = parameters.stream()
                .filter(x -> {
                    if(x.getName() == null){
                        return false;
                    }
                    return fieldName.equals(x.getName());
                }).findFirst().orElse(null);
        if(gettedValue == null && alreadyExercised != null) {
            gettedValue = alreadyExercised.getValue();
        }
        if(gettedValue != null){
            // The stored Value object itself becomes the call's result, so the getter's result is
            // the same object as the property.
            instruction.getReturnOfMethodCall().updateValue(gettedValue);
            return true;
        }
        return false;
    }

    /**
     * Walks back from a value through method-return contents. For example, if a = Util.make() and
     * b = a.get(), calling this with b resets b, then a, and deactivates a's static-call flags.
     * The walk stops at a static return, at a value whose own content is a NewInstanceContent, or
     * at any other content.
     */
    public static void propagateStaticReturn(Value i, Value returnValue){
        Content content = i.getSuggestedContent();
        while (content != null){
            if(content instanceof StaticMethodReturnContent staticContent){
                resetStaticReturn(i, staticContent, returnValue);
                break;
            } else if(content instanceof MethodReturnContentFromValue fromValueContent){
                if(fromValueContent.getLocalVariableValue().getSuggestedContent() instanceof NewInstanceContent){
                    break;
                }
                i = resetMethodReturn(i, fromValueContent);
            } else {
                break;
            }
            content = i.getSuggestedContent();
        }
    }

    private static void resetStaticReturn(Value i, StaticMethodReturnContent content, Value returnValue) {
        i.setIxnevioType(IxnevioType.UNKNOWN);
        i.setSuggestedContent(null);
        i.valueUpdated();
        // An OBJECT return value is also reset to UNKNOWN. Other kinds keep their type.
        if(returnValue.getIxnevioType() == IxnevioType.OBJECT){
            returnValue.setIxnevioType(IxnevioType.UNKNOWN);
            returnValue.valueUpdated();
        }
        CallStateFlags flags = content.getCreateExpressionForStaticCallResult();
        if(flags != null){
            flags.setActive(false);
        }
    }

    private static Value resetMethodReturn(Value i, MethodReturnContentFromValue fromValueContent) {
        i.setIxnevioType(IxnevioType.UNKNOWN);
        i.setSuggestedContent(null);
        i.valueUpdated();
        // The loop goes on with the value the method was called on.
        return fromValueContent.getLocalVariableValue();
    }



}
