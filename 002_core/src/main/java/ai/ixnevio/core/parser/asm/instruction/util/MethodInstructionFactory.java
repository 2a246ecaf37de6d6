/*
 * Turns one ASM method-invocation node, plus the analyzer's stack values for its receiver and
 * arguments, into a MethodCallInstruction paired with the StackValue that stands for the call's
 * result. createMethodCallInstruction is the entry point: it looks up reflective metadata for the
 * callee, builds Parameter2 entries from the passed stack values, then hands off to a static-call
 * builder, an invokedynamic-target builder or a receiver-based builder. Receiver-based calls are
 * sorted by the receiver: `this`, lambda bodies and constructors of the analysed class or its
 * supertypes become internal-method calls, while fields, local variables and other values get
 * their own instruction kinds. Arguments that came from invokedynamic get a call instruction of
 * their own attached before the outer call is built. Internal-method calls made by the instance
 * builders are appended to one list that grows for the factory's lifetime.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.innerclass.InnerClassResolver;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValueFactory;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.instruction.InvokeDynamicInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.StaticCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionData;
import ai.ixnevio.core.parser.asm.metadata.MetadataExtractor;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodParameter;
import ai.ixnevio.core.parser.asm.util.InsnNodeUtil;
import ai.ixnevio.core.parser.asm.util.LabelTracker;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.BasicValue;

public class MethodInstructionFactory {

    /**
     * Supplies label names and instruction indexes for the InstructionData of every call built
     * here.
     */
    private final LabelTracker wrapper;
    private final StackValueFactory stackValueFactory;
    private final InnerClassResolver innerClassAnalyzer;
    private final ClassLoader classLoader;
    private final String classBeingAnalysedInternalName;
    /**
     * Appended to by both internal-method branches of the instance builders and never cleared
     * here. The getter hands out this same list.
     */
    private final List<MethodCallInstructionInternalMethod> methodCallInstructionToInternalMethodList = new ArrayList<>();

    public MethodInstructionFactory(ClassLoader classLoader, String classBeingAnalysedInternalName, LabelTracker wrapper, StackValueFactory stackValueFactory
            , InnerClassResolver innerClassAnalyzer) {
        this.classLoader = classLoader;
        this.classBeingAnalysedInternalName = classBeingAnalysedInternalName;
        this.wrapper = wrapper;
        this.stackValueFactory = stackValueFactory;
        this.innerClassAnalyzer = innerClassAnalyzer;
    }

    /**
     * Precondition: every element of arguments is a StackValue. For non-static opcodes, element 0
     * is the receiver. methodInformations and methodNodes are read only on the INVOKESTATIC path,
     * to resolve the real owner. The returned pair holds the instruction and the stack value for
     * its result.
     */
    public ImmutablePair<MethodCallInstruction, StackValue> createMethodCallInstruction(MethodInsnNode node, List<? extends BasicValue> arguments
            , List<MethodInformation> methodInformations, List<MethodNode> methodNodes) {
        String owner = node.owner;
        String desc = node.desc;
        String name = node.name;
        Type[] argumentTypes = Type.getArgumentTypes(desc);
        List<String> argumentTypesStr = SignatureUtil.argumentTypesToString(argumentTypes);
        // Lookup by owner class name, method name and argument type names. It may yield null, and
        // every later step then falls back to defaults (ACC_PUBLIC access, no throws, erased
        // types).
        var metadata = MetadataExtractor.getInstance()
                .findMethod(classLoader, TypeNameUtil.toClassName(Type.getObjectType(owner)), name, argumentTypesStr);
        Type returnType = Type.getReturnType(desc);

        ImmutablePair<MethodCallInstruction, StackValue> methodCallInstruction;
        if (node.getOpcode() == Opcodes.INVOKESTATIC) {
            String ownerFinal = checkOwnerClassForStaticMethods(metadata, methodInformations, methodNodes, owner);
            // A static call has no receiver, so invokedynamic arguments get a null objectCalled
            // and every argument counts as a parameter.
            createMethodCallInstructionForInvokeDynamic(node, null, arguments);
            List<Parameter2> params = extractMethodParametersFromParametersPassed(metadata, arguments);
            methodCallInstruction = createStaticCallInstruction(createInstructionData(node), returnType, ownerFinal, name, params, metadata);
        } else {
            // For a.foo(x, y) the arguments are [a, x, y], so objectCalled is a and
            // parametersPassed is the view [x, y].
            StackValue objectCalled = (StackValue) arguments.get(0);
            var parametersPassed = arguments.subList(1, arguments.size());

            createMethodCallInstructionForInvokeDynamic(node, objectCalled, parametersPassed);
            List<Parameter2> params = extractMethodParametersFromParametersPassed(metadata, parametersPassed);

            // When the receiver was produced by invokedynamic, the instruction describes that
            // invokedynamic's target method and owner. The outer node is used only for its
            // position.
            if (objectCalled.isInvokeDynamic()) {
                var invokeDynamic = InvokeDynamicStackValue.asInvokeDynamic(objectCalled).getInvokeDynamicInstruction();
                methodCallInstruction = createForInvokeDynamicInstruction(node, objectCalled, invokeDynamic, params);
            } else {
                MethodCallInstruction methodCallInstr = createMethodCallInstructionBasedOnObjectCalled(node, metadata, owner, objectCalled, name
                        , params, returnType);
                methodCallInstruction = new ImmutablePair<>(methodCallInstr, methodCallInstr.getReturnOfMethodCall());
            }
        }
        return methodCallInstruction;
    }

    /**
     * Works by side effect only: each invokedynamic argument gets the call it would make stored on
     * its stack value. objectCalled is null for static calls.
     */
    private void createMethodCallInstructionForInvokeDynamic(MethodInsnNode node, StackValue objectCalled, List<? extends BasicValue> parametersPassed) {
        for (BasicValue basicValue : parametersPassed) {
            StackValue stackValue = (StackValue) basicValue;
            if (stackValue.isInvokeDynamic()) {
                var invokeDynamic = InvokeDynamicStackValue.asInvokeDynamic(stackValue);
                invokeDynamic.setMethodCallInstruction(createForInvokeDynamicInstructionPassedAsParameter(node, objectCalled, invokeDynamic.getInvokeDynamicInstruction()));
            }
        }
    }

    /**
     * Returns owner unchanged unless metadata exists and the analysed class is owner itself or
     * inherits from it. In that case owner is kept when the analysed class declares a node with
     * the same name, descriptor and access and owner is the analysed class. Otherwise the latest
     * collected MethodInformation with the same name, return type, access and parameter count, in
     * a class that is owner or inherits from it, supplies the class name. For example, with B
     * extends A and a call to static A.m(), a collected B.m with a matching signature makes B the
     * owner.
     */
    private String checkOwnerClassForStaticMethods(ParserMethodMetadata metadata, List<MethodInformation> methodInformations, List<MethodNode> methodNodes, String owner) {
        ClassUtil classUtil = new ClassUtil(classLoader);
        if (metadata != null) {
            if(classUtil.isSecondClassInheritsFromFirstOrSame(TypeNameUtil.getClassNameFromInternal(owner), TypeNameUtil.getClassNameFromInternal(classBeingAnalysedInternalName))) {
                boolean foundInMethodNodes = methodNodes != null && methodNodes.stream()
                        .anyMatch(node -> node.name.equals(metadata.getName()) && node.desc.equals(metadata.getDescriptor()) && node.access == metadata.getAccess()
                                && owner.equals(classBeingAnalysedInternalName));
                if (foundInMethodNodes) {
                    return owner;
                }
                if (methodInformations != null) {
                    // Search from the last collected method backwards
                    MethodInformation method = methodInformations.stream()
                            .collect(Collectors.collectingAndThen(Collectors.toList(), list -> {
                                Collections.reverse(list);
                                return list;
                            }))
                            .stream()
                            .filter(ml -> ml.getName().equals(metadata.getName()) && ml.getReturnType().equals(metadata.getReturnType())
                                            && ml.getAccess() == metadata.getAccess()
                                            && ml.getParameters().size() == metadata.getParameters().size() && classUtil.isSecondClassInheritsFromFirstOrSame(
                                    TypeNameUtil.getClassNameFromInternal(ml.getClassName()), TypeNameUtil.getClassNameFromInternal(owner))
                            ).findFirst()
                            .orElse(null);
                    if (method != null) {
                        return method.getClassName();
                    }
                }
            }
        }
        return owner;
    }

    /**
     * Position data comes from the nearest preceding label and line-number nodes, and the index
     * comes from the label tracker.
     */
    private InstructionData createInstructionData(MethodInsnNode node) {
        String previousLabel = toLabelName(InsnNodeUtil.findPreviousLabel(node));
        int lineNumber = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        String instructionName = InsnNodeUtil.insnToText(node);
        int instructionIndex = InsnNodeUtil.indexOfInsn(wrapper, node);
        return new InstructionData(lineNumber, previousLabel, instructionIndex, instructionName);
    }

    /**
     * Parameter types come from the invokedynamic's own descriptor. Captured stack values fill the
     * leading slots and the rest are synthesized. Only the instruction is kept, marked nested in
     * loop; its result stack value is dropped.
     */
    private MethodCallInstruction createForInvokeDynamicInstructionPassedAsParameter(MethodInsnNode node, StackValue objectCalled
            , InvokeDynamicInstruction invokeDynamic) {
        var parameters = extractMethodParametersFromArgumentsType(Type.getArgumentTypes(invokeDynamic.getMethodDesc()), invokeDynamic.getParametersPassed());
        MethodCallInstruction methodCallInstruction = createForInvokeDynamicInstruction(node, objectCalled, invokeDynamic, parameters).getKey();
        methodCallInstruction.setNestedInLoop(true);
        return methodCallInstruction;
    }

    /**
     * A receiver captured by the invokedynamic overrides objectCalled. The metadata lookup uses
     * the receiver's class type when there is a receiver, and otherwise the invokedynamic owner.
     */
    private ImmutablePair<MethodCallInstruction, StackValue> createForInvokeDynamicInstruction(MethodInsnNode node, StackValue objectCalled
            , InvokeDynamicInstruction invokeDynamic, List<Parameter2> parameters) {
        ImmutablePair<MethodCallInstruction, StackValue> methodCallInstruction;

        String methodDesc = invokeDynamic.getMethodDesc();
        String methodNameCalled = invokeDynamic.getMethodNameCalled();
        String owner = invokeDynamic.getOwner();
        if (invokeDynamic.getObjectCalled() != null) {
            objectCalled = invokeDynamic.getObjectCalled();
        }
        Type returnType = Type.getReturnType(methodDesc);
        String ownerClassName = objectCalled != null ? objectCalled.getClassType() : TypeNameUtil.getClassNameFromInternal(owner);

        Type[] argumentTypes = Type.getArgumentTypes(methodDesc);
        List<String> argumentTypesStr = SignatureUtil.argumentTypesToString(argumentTypes);
        var metadata = MetadataExtractor.getInstance()
                .findMethod(classLoader, ownerClassName, methodNameCalled, argumentTypesStr);

        // && binds tighter than ||, so the static path is taken when there is no receiver, or when
        // metadata exists and marks the method static.
        if (objectCalled == null || metadata != null && MethodUtil.isStaticAccess(metadata.getAccess())) {
            // Position data is taken from the invokedynamic's recorded line, label and index, not
            // from the outer node.
            methodCallInstruction = createStaticCallInstruction(new InstructionData(invokeDynamic.getLineNumber(), invokeDynamic.getLabel()
                    , invokeDynamic.getInstructionIndex(), invokeDynamic.getInstructionName()), returnType, owner, methodNameCalled, parameters, metadata);
        } else {
            MethodCallInstruction methodCallInstr = createMethodCallInstructionBasedOnObjectCalled(node, metadata, owner, objectCalled, methodNameCalled
                    , parameters, returnType);
            methodCallInstruction = new ImmutablePair<>(methodCallInstr, methodCallInstr.getReturnOfMethodCall());
        }

        return methodCallInstruction;
    }

    /**
     * Starts from the erased return type with no generic part. When metadata carries a formal type
     * map and resolveGenericTypes binds as many entries as that map holds, the return type is
     * re-extracted from the signature with those bindings; a partial binding keeps the erased
     * type.
     */
    private ImmutablePair<MethodCallInstruction, StackValue> createStaticCallInstruction(InstructionData instructionData, Type returnType, String owner, String name
            , List<Parameter2> parameters, ParserMethodMetadata metadata) {

        TypeUtil typeUtil = new TypeUtil(classLoader);
        StackValue returnOfMethodCall = stackValueFactory.createStackValue(returnType);
        String type = TypeNameUtil.getClassNameFromInternal(owner);
        ImmutablePair<String, String> types = ImmutablePair.of(TypeNameUtil.toClassName(returnType), null);
        if (metadata != null && metadata.getFormalTypesMap2() != null) {
            Map<String, String> collTypesMap = metadata.resolveGenericTypes(parameters);
            if (collTypesMap.size() == metadata.getFormalTypesMap2().size()) {
                SignatureUtilResultReturnType returnTypeExtracted = SignatureUtil.extractReturnType(metadata.getDescriptor(), metadata.getSignature(), collTypesMap, false);
                types = ImmutablePair.of(returnTypeExtracted.getType(), returnTypeExtracted.getGenericType());
            }
        }

        String finalType = TypeNameUtil.getClassNameFromInternal(owner);
        // Static calls on the analysed class itself become internal-method calls and are recorded
        // in the list, except values() on an enum, which stays a StaticCallInstruction. Without
        // metadata, access defaults to ACC_PUBLIC + ACC_STATIC (1 + 8 = 9).
        if (isOwnerTheClassBeingAnalysed(owner) && !(typeUtil.isEnum(finalType) && "values".equals(name))) {
            MethodCallInstructionInternalMethod instructionInternalMethod = new MethodCallInstructionInternalMethod(instructionData.getLineNumber(), instructionData.getLabel(), instructionData.getIndex(), instructionData.getInstructionText(), name, null
                    , parameters, true, types, List.of(), returnOfMethodCall, metadata != null ? metadata.getAccess() : Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, false
                    , finalType);
            methodCallInstructionToInternalMethodList.add(instructionInternalMethod);
            return new ImmutablePair<>(instructionInternalMethod, returnOfMethodCall);
        } else {
            StaticCallInstruction staticCallInstruction = new StaticCallInstruction(instructionData.getLineNumber(), instructionData.getLabel(), instructionData.getIndex(), instructionData.getInstructionText()
                    , type, name, parameters, types, returnOfMethodCall, metadata != null ? metadata.getThrowsExceptions() : List.of() ,metadata != null ? metadata.getAccess() : Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC);
            return new ImmutablePair<>(staticCallInstruction, returnOfMethodCall);
        }
    }

    private boolean isOwnerTheClassBeingAnalysed(String owner) {
        return classBeingAnalysedInternalName.equals(owner);
    }

    /**
     * One Parameter2 per declared type. If fewer values were captured than declared, for example a
     * (String,int) descriptor with one captured value, the int slot gets a stack value created
     * from its type and the final flag is set to true.
     */
    private List<Parameter2> extractMethodParametersFromArgumentsType(Type[] parameterTypes, List<StackValue> parametersPassed) {
        List<Parameter2> parameters = new ArrayList<>();
        for (int i = 0; i < parameterTypes.length; i++) {
            Type parameterType = parameterTypes[i];
            StackValue sv = i < parametersPassed.size() ? parametersPassed.get(i) : null;
            parameters.add(new Parameter2(null, TypeNameUtil.toClassName(parameterType), null, sv == null ? stackValueFactory.createStackValue(parameterType)
                    : sv, List.of(), sv == null));
        }
        return parameters;
    }

    /**
     * Position data is derived the same way as in createInstructionData. Without metadata, access
     * defaults to ACC_PUBLIC and the throws list is empty.
     */
    private MethodCallInstruction createMethodCallInstructionBasedOnObjectCalled(MethodInsnNode node, ParserMethodMetadata metadata, String owner
            , StackValue sv, String methodName, List<Parameter2> parameters, Type returnType) {
        String previousLabel = toLabelName(InsnNodeUtil.findPreviousLabel(node));
        int lineNumber = InsnNodeUtil.getLineNumber(InsnNodeUtil.findPreviousLineNumber(node));
        String instructionName = InsnNodeUtil.insnToText(node);
        int instructionIndex = InsnNodeUtil.indexOfInsn(wrapper, node);
        int access = metadata != null ? metadata.getAccess() : Opcodes.ACC_PUBLIC;
        List<String> throwsExceptions = metadata != null ? metadata.getThrowsExceptions() : List.of();

        ClassUtil classUtil = new ClassUtil(classLoader);
        String returnTypeStr = TypeNameUtil.toClassName(returnType);
        String genericType = obtainGenericType(sv, returnTypeStr, metadata);
        ImmutablePair<String, String> types = ImmutablePair.of(returnTypeStr, genericType);
        StackValue returnOfMethodCall = stackValueFactory.createStackValue(returnType, returnTypeStr, genericType, null);
        // Method names starting with lambda$ are treated as lambda bodies and counted as internal.
        boolean isLambda = methodName.startsWith("lambda$");

        //In case the method is a call constructor
        MethodCallInstructionConstructor methodCallInstructionConstructor = null;
        if ("<init>".equals(methodName)) {
            methodCallInstructionConstructor = new MethodCallInstructionConstructor(lineNumber, previousLabel, instructionIndex, instructionName, methodName, sv
                    , parameters, types, throwsExceptions, returnOfMethodCall, access, metadata);
        }

        String ownerClassName = TypeNameUtil.getClassNameFromInternal(owner);
        String classBeingAnalysedClassName = TypeNameUtil.getClassNameFromInternal(classBeingAnalysedInternalName);
        // True when owner is not under a java-prefixed package, the analysed class inherits from
        // owner, and owner is not the analysed class. For example, analysing B extends A makes a
        // call on A inner-nested. The prefix test also matches javax.
        boolean isInnerNested = !owner.startsWith("java") && classUtil.isSecondClassInheritsFromFirstOrSame(ownerClassName, classBeingAnalysedClassName) && !Objects.equals(ownerClassName, classBeingAnalysedClassName);

        // A constructor of an unrelated or java-prefixed class is returned as a plain constructor
        // instruction and is not recorded. For example, new ArrayList<>() yields a
        // MethodCallInstructionConstructor.
        if (methodCallInstructionConstructor != null && (!classUtil.isSecondClassInheritsFromFirstOrSame(ownerClassName, classBeingAnalysedClassName)
                || ownerClassName.startsWith("java"))) {
            return methodCallInstructionConstructor;
        } else if ("this".equals(sv.getReference()) || isLambda || methodCallInstructionConstructor != null) {
            //The method has to be included inside the class to be analysed
            MethodCallInstructionInternalMethod methodCallInstructionInternalMethod = new MethodCallInstructionInternalMethod(lineNumber, previousLabel
                    , instructionIndex, instructionName, methodName, methodCallInstructionConstructor, parameters, isOwnerTheClassBeingAnalysed(owner) || isLambda
                    , types, throwsExceptions, returnOfMethodCall, access, isInnerNested, ownerClassName);
            methodCallInstructionToInternalMethodList.add(methodCallInstructionInternalMethod);

            return methodCallInstructionInternalMethod;
        } else {
            // Reached only when the receiver is not this, the method is not a lambda and no
            // constructor was built. The static overload therefore picks its kind from the
            // receiver's stack value class.
            return createMethodCallInstruction(lineNumber, previousLabel, instructionIndex, instructionName, methodName, sv
                    , parameters, types, throwsExceptions, returnOfMethodCall, access, isLambda, isOwnerTheClassBeingAnalysed(owner), methodCallInstructionConstructor
                    , classUtil.isSecondClassInheritsFromFirstOrSame(ownerClassName, classBeingAnalysedClassName), ownerClassName);
        }
    }

    /**
     * Public and static, so calls built here are not recorded in the factory's list. Kinds are
     * checked in order: this, lambda or constructor first, then field, then local variable.
     * Anything else, including a null sv, becomes a transitive call on another value.
     */
    public static MethodCallInstruction createMethodCallInstruction(int lineNumber, String label, int index, String instructionText
            , String methodName, StackValue sv, List<Parameter2> parameters, ImmutablePair<String, String> types, List<String> throwsExceptions
            , StackValue returnOfMethodCall, int access, boolean isLambda, boolean isOwnerTheClassBeingAnalysed
            , MethodCallInstructionConstructor methodCallInstructionConstructor, boolean isInnerNested, String ownerClassName) {
        // Grouped as (sv != null and reference this) || isLambda || constructor present, so a null
        // sv can still reach this branch through the last two flags.
        if (sv != null && "this".equals(sv.getReference()) || isLambda || methodCallInstructionConstructor != null) {
            boolean isInternal = isOwnerTheClassBeingAnalysed || isLambda;
            return new MethodCallInstructionInternalMethod(lineNumber, label, index, instructionText, methodName, null, parameters, isInternal, types
                    , throwsExceptions, returnOfMethodCall, access, isInnerNested, ownerClassName);
        } else if (sv instanceof FieldStackValue) {
            var fieldStackValue = (FieldStackValue) sv;
            return new MethodCallInstructionField(lineNumber, label, index, instructionText, methodName, fieldStackValue, parameters, types
                    , throwsExceptions, returnOfMethodCall, access);
        } else if (sv instanceof VariableStackValue) {
            var variableStackValue = (VariableStackValue) sv;
            return new MethodCallInstructionLocalVariable(lineNumber, label, index, instructionText, methodName, variableStackValue
                    , parameters, types, throwsExceptions, returnOfMethodCall, access);
        } else {
            return new MethodCallInstructionTransitive(lineNumber, label, index, instructionText, methodName, sv, parameters
                    , types, throwsExceptions, returnOfMethodCall, access);
        }
    }

    /**
     * The metadata's generic return type is used only when metadata exists and
     * isGenericReturnType() reports false. If that leaves null or java.lang.Object and
     * TypeUtil.isStream accepts the return type, the receiver's generic type is carried over. This
     * way a stream-returning call on a receiver keeps that receiver's element type.
     */
    private static String obtainGenericType(StackValue sv, String returnTypeStr, ParserMethodMetadata metadata) {
        String genericType = null;
        if (metadata != null && !metadata.isGenericReturnType()) {
            genericType = metadata.getGenericReturnType();
        }

        if ((genericType == null || "java.lang.Object".equals(genericType)) && TypeUtil.isStream(returnTypeStr)) {
            genericType = sv.getGenericType();
        }
        return genericType;
    }

    /**
     * Pairs each passed value by index with the metadata parameter at the same position. When
     * metadata is present, its parameter list must be at least as long as parametersPassed. Stack
     * values are changed in place.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Parameter2> extractMethodParametersFromParametersPassed(ParserMethodMetadata metadata,
                                                                         List<? extends BasicValue> parametersPassed) {

        Parameter2 parameter;
        List<Parameter2> parameters = new ArrayList<>();
        StackValue stkv;
        for (int i = 0; i < parametersPassed.size(); i++) {
            BasicValue sv = parametersPassed.get(i);
            ParserMethodParameter mpar = metadata == null ? null : metadata.getParameters().get(i);
            stkv = (StackValue) sv;
            String type = stkv.getClassType();
            Value value = stkv.getValue();
            // The JVM passes boolean, char, short and byte arguments as int. When the declared
            // parameter is one of these, the stack value's class type and its value's type are
            // narrowed to the declared one, and the content then goes through
            // treatIntegerConversionReturnedValue. For example, an int stack value passed to a
            // boolean parameter becomes boolean.
            if (mpar != null && "int".equals(stkv.getClassType()) && List.of("boolean", "char", "short", "byte").contains(mpar.getType())) {
                stkv.setClassType(mpar.getType());
                if (value != null) {
                    value.setValueType(classLoader, mpar.getType());
                    InstructionHandlerUtil.treatIntegerConversionReturnedValue(value);
                }
            }
            // An untyped stack value with no value borrows the declared type, unless
            // innerClassAnalyzer reports that type as a top-level class.
            if (type == null && mpar != null && mpar.getType() != null  && !innerClassAnalyzer.isTopLevelClass(mpar.getType()) && value == null) {
                type = mpar.getType();
            }
            // Values typed as private inner classes are retyped to the declared parameter type.
            if(mpar != null && value != null && stkv.getValue().getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS) {
                value.setValueType(classLoader, mpar.getType());
            }
            String genericType = stkv.getGenericType();
            // The declared generic type wins only when the raw types match exactly and the stack
            // value's generic type differs from it, including when the stack value has none.
            if (mpar != null && mpar.getType() != null && mpar.getGenericType() != null && Objects.equals(type, mpar.getType())
                    && !Objects.equals(genericType, mpar.getGenericType())) {
                genericType = mpar.getGenericType();
            }
            parameter = new Parameter2(mpar == null ? null : mpar.getName(), type, genericType, stkv, List.of());
            parameters.add(parameter);
        }
        return parameters;
    }

    private String toLabelName(LabelNode labelNode) {
        return wrapper.getLabelName(labelNode);
    }

    /**
     * Returns the live list, so later calls that record internal methods are visible through it.
     */
    public List<MethodCallInstructionInternalMethod> getMethodCallInstructionToInternalMethodList() {
        return methodCallInstructionToInternalMethodList;
    }
}
