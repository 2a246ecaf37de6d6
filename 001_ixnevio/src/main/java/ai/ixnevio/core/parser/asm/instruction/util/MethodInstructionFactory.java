/*
 * Turns one ASM method-call instruction, plus the analyzer's stack values for its receiver and
 * arguments, into a MethodCallInstruction model paired with the StackValue the call pushes. The
 * public createMethodCallInstruction is the entry point. Static calls first resolve their
 * declaring owner and are then built by createStaticCallInstruction. Instance calls choose a
 * subtype by what the receiver is: this, a field, a local variable or anything else. Arguments
 * that are invokedynamic stack values get their own call instruction attached before the outer
 * call is modeled, and internal-method calls built by the instance methods accumulate in a list
 * shared across all calls on one factory.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.innerclass.InnerClassAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValueFactory;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.InvokeDynamicInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionField;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionStatic;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionTransitive;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.InstNodeUtil;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.BasicValue;

/**
 * One instance is bound to a single analysed class and method wrapper, so its collected list only
 * makes sense per method being parsed.
 */
public class MethodInstructionFactory {
    /**
     * Supplies label names and instruction indexes for the method whose instructions are being
     * converted.
     */
    private final MethodNodeWrapper wrapper;
    /**
     * Builds the StackValue that each modeled call leaves on the operand stack as its return
     * value.
     */
    private final StackValueFactory stackValueFactory;
    /**
     * Used only to skip private anonymous inner class types when filling in an argument type that
     * the stack value left unknown.
     */
    private final InnerClassAnalyzer innerClassAnalyzer;
    /**
     * Internal (slash-separated) name, compared directly with instruction owners and converted to
     * a dotted name for inheritance checks.
     */
    private final String classBeingAnalysedInternalName;

    /**
     * Grows with every internal-method call created through the instance methods and is never
     * cleared here, so callers read it after converting all of a method's instructions.
     */
    @Getter
    private final List<MethodCallInstructionInternalMethod> methodCallInstructionToInternalMethodList = new ArrayList();

    public MethodInstructionFactory(String classBeingAnalysedInternalName, MethodNodeWrapper wrapper,
                                    StackValueFactory stackValueFactory, InnerClassAnalyzer innerClassAnalyzer) {
        this.classBeingAnalysedInternalName = classBeingAnalysedInternalName;
        this.wrapper = wrapper;
        this.stackValueFactory = stackValueFactory;
        this.innerClassAnalyzer = innerClassAnalyzer;
    }

    /**
     * Returns the modeled call and its return stack value. For non-static opcodes the values list
     * holds the receiver at index 0 followed by the arguments; for INVOKESTATIC it holds only the
     * arguments.
     */
    public ImmutablePair<MethodCallInstruction, StackValue> createMethodCallInstruction(MethodInsnNode methodInsn,
                                                                                        List<? extends BasicValue> values, List<MethodInformation> methodsAlreadyAnalysed, List<MethodNode> methodsBeingAnalyzedCurrentClass) {
        String owner = methodInsn.owner;
        String methodDesc = methodInsn.desc;
        String methodName = methodInsn.name;
        // The metadata lookup is keyed on dotted class name, method name and these argument type
        // strings, and it may return null; every later use checks for that.
        List<String> argumentsTypes = SignatureUtil.argumentTypesToString(Type.getArgumentTypes(methodDesc));

        MethodMetadata methodMetadata = MethodMetadataExtractorCache.getInstance().getMethodMetadata(
                AsmClassUtil.getClassName(Type.getObjectType(owner)), methodName, argumentsTypes, false);
        Type returnTypeFromMethodDesc = Type.getReturnType(methodDesc);
        // A static call has no receiver slot, so the whole values list is treated as the
        // arguments.
        if (methodInsn.getOpcode() == Opcodes.INVOKESTATIC) {
            // The owner written in the instruction may be replaced by the class that actually
            // declares the method, found among methods already seen.
            owner = checkOwnerClassForStaticMethods(methodMetadata, methodsAlreadyAnalysed,
                    methodsBeingAnalyzedCurrentClass, owner);
            // Lambdas passed to a static call have no receiver to bind, hence the null
            // objectCalled.
            createMethodCallInstructionForInvokeDynamic(methodInsn, null, values);
            List<MethodParameter> parameters = extractMethodParametersFromParametersPassed(methodMetadata, values);
            // Static calls take their position data from the instruction itself here, unlike the
            // invokedynamic path, which reuses the call site's stored position.
            InstructionInfo instructionData = createInstructionData(methodInsn);
            return createStaticCallInstruction(instructionData, returnTypeFromMethodDesc, owner, methodName,
                    parameters, methodMetadata);
        } else {
            // Receiver slot; everything after it is the argument list used for parameter
            // extraction.
            StackValue objectCalled = (StackValue) values.get(0);
            List<? extends BasicValue> parametersPassed = values.subList(1, values.size());
            // Runs before parameters are extracted so that any invokedynamic argument already
            // carries its nested call when it is wrapped in a MethodParameter.
            createMethodCallInstructionForInvokeDynamic(methodInsn, objectCalled, parametersPassed);
            List<MethodParameter> parametersForMethodCallInstruction = extractMethodParametersFromParametersPassed(methodMetadata, parametersPassed);
            // A call on a lambda value is modeled as a call to the lambda's target unless both the
            // receiver type and the return type pass TypeUtil.isFromJavaFunctionPackage; in that
            // case it falls through to ordinary receiver-based modeling.
            if (objectCalled.isInvokeDynamicStackValue()
                    && (!TypeUtil.isFromJavaFunctionPackage(objectCalled.getClassType())
                    || !TypeUtil.isFromJavaFunctionPackage(returnTypeFromMethodDesc.getClassName()))) {
                InvokeDynamicStackValue objectCalledInvokeDynamic = InvokeDynamicStackValue.getInvokeDynamicStackValue(objectCalled);
                return createForInvokeDynamicInstruction(methodInsn, objectCalled, objectCalledInvokeDynamic.getInvokeDynamicInstruction(),
                        parametersForMethodCallInstruction);
            }
            MethodCallInstruction methodCallInstructionCreated = createMethodCallInstructionBasedOnObjectCalled(methodInsn, methodMetadata,
                    owner, objectCalled, methodName, parametersForMethodCallInstruction, returnTypeFromMethodDesc);
            // The second element is the return value stored inside the instruction, so both stay
            // the same object.
            return new ImmutablePair<>(methodCallInstructionCreated, methodCallInstructionCreated.getReturnOfMethodCall());
        }
    }

    /**
     * Mutates the argument stack values in place: each invokedynamic argument receives the
     * MethodCallInstruction for the method its lambda targets. Other arguments are left untouched,
     * and nothing is returned.
     */
    private void createMethodCallInstructionForInvokeDynamic(MethodInsnNode methodInsn,
                                                             StackValue objectCalled, List<? extends BasicValue> parametersPassed) {
        for (BasicValue parameterPassed : parametersPassed) {
            StackValue parameterPassedStackValue = (StackValue) parameterPassed;
            if (parameterPassedStackValue.isInvokeDynamicStackValue()) {
                InvokeDynamicStackValue parameter = InvokeDynamicStackValue.getInvokeDynamicStackValue(parameterPassedStackValue);
                MethodCallInstruction methodCallInstructionForInvokeDynamicInstruction =
                        createForInvokeDynamicInstructionPassedAsParameter(methodInsn, objectCalled, parameter.getInvokeDynamicInstruction());
                parameter.setMethodCallInstructionForInvokeDynamicInstruction(methodCallInstructionForInvokeDynamicInstruction);
            }
        }
    }

    /**
     * Resolves the declaring class only when metadata exists and the analysed class is the owner
     * or inherits from it; otherwise the instruction's owner is returned unchanged.
     */
    private String checkOwnerClassForStaticMethods(
            MethodMetadata methodMetadata,
            List<MethodInformation> allMethods, List<MethodNode> analysedClassMethods, String owner) {
        if (methodMetadata != null) {
            if (ClassUtil.isSecondClassInheritsFromFirstOrSame(AsmClassUtil.obtainClassNameFromInternalType(owner),
                    AsmClassUtil.obtainClassNameFromInternalType(classBeingAnalysedInternalName))) {
                if (analysedClassMethods != null) {
                    // This check succeeds only when the owner is the analysed class itself and
                    // that class declares a method with the same name, descriptor and access
                    // flags, in which case the owner is already correct.
                    boolean hasMethodInAnalysedClassMethods = analysedClassMethods.stream().anyMatch(methodNode ->
                            methodNode.name.equals(methodMetadata.getName()) && methodNode.desc.equals(methodMetadata.getDesc()) &&
                                    methodNode.access == methodMetadata.getAccess() &&
                                    owner.equals(classBeingAnalysedInternalName));
                    if (hasMethodInAnalysedClassMethods) {
                        return owner;
                    }
                }
                if (allMethods != null) {
                    // Reverses a freshly collected copy, so the caller's list keeps its order and
                    // the most recently added matching method wins.
                    List<MethodInformation> reversedMethods = allMethods.stream().collect(Collectors.collectingAndThen(
                            Collectors.toList(),
                            list -> {
                                Collections.reverse(list);
                                return list;
                            }));
                    // Matches on name, return type, access and parameter count only, not on
                    // parameter types, and requires the candidate's class to be the owner or a
                    // subclass of it. With two same-named overloads of equal arity, whichever
                    // appears later in the list is chosen.
                    MethodInformation parentMethod = reversedMethods.stream()
                            .filter(methodInformation -> methodInformation.getName().equals(methodMetadata.getName()) &&
                                    methodInformation.getReturnType().equals(methodMetadata.getReturnType())
                                    && methodInformation.getAccess() == methodMetadata.getAccess() &&
                                    methodInformation.getParameters().size() == methodMetadata.getParameters().size()
                                    && ClassUtil.isSecondClassInheritsFromFirstOrSame(AsmClassUtil.obtainClassNameFromInternalType(methodInformation.getClassName()),
                                    AsmClassUtil.obtainClassNameFromInternalType(owner)))
                            .findFirst()
                            .orElse(null);
                    if (parentMethod != null) {
                        return parentMethod.getClassName();
                    }
                }
            }
        }
        return owner;
    }

    /**
     * Collects line number, label, instruction index and textual description into one record for
     * the static-call builder.
     */
    private InstructionInfo createInstructionData(MethodInsnNode methodInsn) {
        String label = toLabelName(InstNodeUtil.extractLabel(methodInsn));
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(methodInsn));
        String instruction = InstNodeUtil.description(methodInsn);
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, methodInsn);
        return new InstructionInfo(lineNumber, label, instructionIndex, instruction);
    }

    /**
     * Builds the call made by a lambda that is passed as an argument, using the captured values as
     * the leading parameters, and marks the resulting instruction with setNestedInLoop(true).
     */
    private MethodCallInstruction createForInvokeDynamicInstructionPassedAsParameter(MethodInsnNode methodInsn, StackValue objectCalled, InvokeDynamicInstruction invokeDynamicInstruction) {
        Type[] argumentsType = Type.getArgumentTypes(invokeDynamicInstruction.getMethodDesc());
        List<MethodParameter> parametersForMethodCallInstruction = extractMethodParametersFromArgumentsType(argumentsType,
                invokeDynamicInstruction.getParametersPassed());
        ImmutablePair<MethodCallInstruction, StackValue> pairCreated = createForInvokeDynamicInstruction(methodInsn, objectCalled,
                invokeDynamicInstruction, parametersForMethodCallInstruction);
        MethodCallInstruction methodCallInstructionCreated = pairCreated.getKey();
        methodCallInstructionCreated.setNestedInLoop(true);
        return methodCallInstructionCreated;
    }

    /**
     * Shared by lambda arguments and lambda receivers: the target method described by the
     * invokedynamic decides between an instance-style call and a static call.
     */
    private ImmutablePair<MethodCallInstruction, StackValue> createForInvokeDynamicInstruction(MethodInsnNode methodInsn,
                                                                                               StackValue objectCalled,
                                                                                               InvokeDynamicInstruction invokeDynamicInstruction,
                                                                                               List<MethodParameter> parametersForMethodCallInstruction) {
        String methodDesc = invokeDynamicInstruction.getMethodDesc();
        String methodName = invokeDynamicInstruction.getMethodNameCalled();
        String owner = invokeDynamicInstruction.getOwner();
        // A captured receiver, as with a bound method reference, replaces the receiver of the
        // outer instruction.
        if (invokeDynamicInstruction.getObjectCalledPassedAsParameter() != null) {
            objectCalled = invokeDynamicInstruction.getObjectCalledPassedAsParameter();
        }
        Type returnTypeFromMethodDesc = Type.getReturnType(methodDesc);
        // The metadata lookup uses the receiver's static type when there is one, otherwise the
        // target owner converted to a dotted name.
        String ownerClassName = objectCalled != null ? objectCalled.getClassType() :
                AsmClassUtil.obtainClassNameFromInternalType(owner);
        List<String> argumentsTypes = SignatureUtil.argumentTypesToString(Type.getArgumentTypes(methodDesc));
        MethodMetadata methodMetadata = MethodMetadataExtractorCache.getInstance().getMethodMetadata(ownerClassName, methodName,
                argumentsTypes, false);
        // Unknown metadata counts as non-static whenever a receiver exists; only a known static
        // access, or having no receiver at all, leads to the static branch.
        if (objectCalled != null && (methodMetadata == null || !MethodUtil.isStaticAccess(methodMetadata.getAccess()))) {
            MethodCallInstruction methodCallInstructionCreated = createMethodCallInstructionBasedOnObjectCalled(methodInsn, methodMetadata,
                    owner, objectCalled, methodName, parametersForMethodCallInstruction, returnTypeFromMethodDesc);
            return new ImmutablePair<>(methodCallInstructionCreated, methodCallInstructionCreated.getReturnOfMethodCall());
        } else {
            // Position data comes from the invokedynamic site, not from the method instruction
            // being processed.
            InstructionInfo instructionData = new InstructionInfo(invokeDynamicInstruction.getLineNumber(),
                    invokeDynamicInstruction.getLabel(), invokeDynamicInstruction.getInstructionIndex(),
                    invokeDynamicInstruction.getInstructionName());
            return createStaticCallInstruction(instructionData, returnTypeFromMethodDesc, owner, methodName,
                    parametersForMethodCallInstruction, methodMetadata);
        }
    }

    /**
     * Builds either an internal-method call or a static call and returns it with a newly created
     * return stack value.
     */
    private ImmutablePair<MethodCallInstruction, StackValue> createStaticCallInstruction(InstructionInfo instructionData,
                                                                                         Type returnType,
                                                                                         String owner,
                                                                                         String methodName,
                                                                                         List<MethodParameter> parameters,
                                                                                         MethodMetadata methodMetadata) {
        StackValue valueReturned = stackValueFactory.createStackValue(returnType);
        String className = AsmClassUtil.obtainClassNameFromInternalType(owner);
        // Starts from the erased return type in the descriptor; only a fully resolved generic
        // signature replaces it.
        String classType = AsmClassUtil.getClassName(returnType);
        String genericType = null;
        if (methodMetadata != null && methodMetadata.getFormalTypesMapClass() != null) {
            Map<String, String> formalsMap = methodMetadata.adjustFormalTypesForParameters(parameters);
            // Generic resolution is used only when the adjusted map has as many entries as the
            // class's formal type map. For example, with formals T and U of which only T maps, the
            // sizes are 1 and 2, so the erased descriptor type is kept.
            if (formalsMap.size() == methodMetadata.getFormalTypesMapClass().size()) {
                SignatureUtilResultReturnType returnTypeSignature = SignatureUtil.extractReturnType(
                        methodMetadata.getDesc(), methodMetadata.getSignature(), formalsMap, false);
                classType = returnTypeSignature.getType();
                genericType = returnTypeSignature.getGenericType();
            }
        }
        ImmutablePair<String, String> returnTypePair = ImmutablePair.of(classType, genericType);
        String ownerClass = AsmClassUtil.obtainClassNameFromInternalType(owner);
        // A static call on the analysed class is internal, except for values() on an enum, which
        // is recorded as a plain static call.
        if (this.isOwnerTheClassBeingAnalysed(owner) && (!TypeUtil.isEnum(ownerClass) || !"values".equals(methodName))) {
            MethodCallInstructionInternalMethod methodCallInstructionInternalMethod =
                    new MethodCallInstructionInternalMethod(instructionData.lineNumber(), instructionData.label(),
                            instructionData.index(), instructionData.name(),
                            methodName, null, parameters, true,
                            returnTypePair, List.of(), valueReturned,
                            methodMetadata != null ? methodMetadata.getAccess() : Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                            false, ownerClass);
            methodCallInstructionToInternalMethodList.add(methodCallInstructionInternalMethod);
            return new ImmutablePair<>(methodCallInstructionInternalMethod, valueReturned);
        } else {
            MethodCallInstruction methodCallInstructionCreated =
                    new MethodCallInstructionStatic(instructionData.lineNumber(), instructionData.label(),
                            instructionData.index(), instructionData.name(), className, methodName, parameters,
                            returnTypePair,
                            valueReturned, methodMetadata != null ? methodMetadata.getThrowsExceptions() : List.of(),
                            methodMetadata != null ? methodMetadata.getAccess() : Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
            return new ImmutablePair<>(methodCallInstructionCreated, valueReturned);
        }
    }

    private boolean isOwnerTheClassBeingAnalysed(String owner) {
        return classBeingAnalysedInternalName.equals(owner);
    }

    /**
     * Pairs each argument type in the descriptor with a captured value by position. For example,
     * with descriptor (String,int) and one captured value, the String uses that value, the int
     * gets a new stack value from its type, and the final flag is true only for the second one.
     */
    private List<MethodParameter> extractMethodParametersFromArgumentsType(Type[] argumentsType,
                                                                           List<StackValue> parametersPassed) {
        List<MethodParameter> methodParameters = new ArrayList<>();
        for (int i = 0; i < argumentsType.length; i++) {
            Type type = argumentsType[i];
            StackValue stackValue = i < parametersPassed.size() ? parametersPassed.get(i) : null;
            methodParameters.add(
                    new MethodParameter(null, stackValue == null ? null : stackValue.getReference(), AsmClassUtil.getClassName(type), null,
                            stackValue == null ? stackValueFactory.createStackValue(type) : stackValue, List.of(), stackValue == null));
        }
        return methodParameters;
    }

    /**
     * Builds an instance-style call, falling back to ACC_PUBLIC access and no declared exceptions
     * when metadata is missing.
     */
    private MethodCallInstruction createMethodCallInstructionBasedOnObjectCalled(MethodInsnNode methodInstruction,
                                                                                 MethodMetadata methodMetadata,
                                                                                 String owner,
                                                                                 StackValue objectCalled, String methodName,
                                                                                 List<MethodParameter> parametersForMethodCallInstruction,
                                                                                 Type returnTypeFromMethodDesc) {
        String label = toLabelName(InstNodeUtil.extractLabel(methodInstruction));
        int lineNumber = InstNodeUtil.toLineNumber(InstNodeUtil.extractLineNumber(methodInstruction));
        String instruction = InstNodeUtil.description(methodInstruction);
        int instructionIndex = InstNodeUtil.extractIndex(wrapper, methodInstruction);
        int methodAccess = methodMetadata != null ? methodMetadata.getAccess() : Opcodes.ACC_PUBLIC;
        List<String> signatureExceptions = methodMetadata != null ? methodMetadata.getThrowsExceptions() : List.of();
        String classNameReturnType = AsmClassUtil.getClassName(returnTypeFromMethodDesc);
        String genericType = obtainGenericType(objectCalled, classNameReturnType, methodMetadata);
        ImmutablePair<String, String> returnType = ImmutablePair.of(classNameReturnType, genericType);
        StackValue valueReturned = stackValueFactory.createStackValue(returnTypeFromMethodDesc, classNameReturnType, genericType, null);
        // Matches the synthetic names javac gives lambda bodies, which live in the analysed class.
        boolean isLambda = methodName.startsWith("lambda$");
        MethodCallInstructionConstructor constructor = null;
        if ("<init>".equals(methodName)) {
            constructor = new MethodCallInstructionConstructor(lineNumber, label, instructionIndex,
                    instruction, methodName, objectCalled, parametersForMethodCallInstruction, returnType,
                    signatureExceptions,
                    valueReturned, methodAccess, methodMetadata);
        }
        String ownerClass = AsmClassUtil.obtainClassNameFromInternalType(owner);
        String classBeingAnalyzed = AsmClassUtil.obtainClassNameFromInternalType(classBeingAnalysedInternalName);
        // The method counts as inherited when the owner is not under a java package, the analysed
        // class inherits from it, and the two classes differ.
        boolean isInheritedMethod = !owner.startsWith("java") && ClassUtil.isSecondClassInheritsFromFirstOrSame(ownerClass,
                classBeingAnalyzed) && !Objects.equals(ownerClass, classBeingAnalyzed);
        // A constructor of a class outside the analysed hierarchy, or of a java class, stays a
        // plain constructor call and is not added to the internal list.
        if (constructor != null &&
                (!ClassUtil.isSecondClassInheritsFromFirstOrSame(ownerClass, classBeingAnalyzed) || ownerClass.startsWith("java"))) {
            return constructor;
        } else if ("this".equals(objectCalled.getReference()) || isLambda || constructor != null) {
            MethodCallInstructionInternalMethod methodCallInstructionInternalMethod =
                    new MethodCallInstructionInternalMethod(lineNumber, label, instructionIndex,
                            instruction, methodName, constructor, parametersForMethodCallInstruction, this.isOwnerTheClassBeingAnalysed(owner) || isLambda, returnType, signatureExceptions,
                            valueReturned, methodAccess, isInheritedMethod, ownerClass);
            methodCallInstructionToInternalMethodList.add(methodCallInstructionInternalMethod);
            return methodCallInstructionInternalMethod;
        } else {
            // Reached only when the receiver is not this, the method is not a lambda and there is
            // no constructor, so the delegate's first branch does not apply on this path.
            return createMethodCallInstruction(lineNumber, label, instructionIndex,
                    instruction, methodName, objectCalled, parametersForMethodCallInstruction, returnType, signatureExceptions,
                    valueReturned, methodAccess, isLambda, this.isOwnerTheClassBeingAnalysed(owner),
                    constructor, ClassUtil.isSecondClassInheritsFromFirstOrSame(ownerClass, classBeingAnalyzed), ownerClass);
        }
    }

    /**
     * Public static selector that chooses the subtype by receiver kind. Unlike the instance
     * methods, it adds nothing to the factory's internal-method list.
     */
    public static MethodCallInstruction createMethodCallInstruction(int lineNumber,
                                                                    String label,
                                                                    int instructionIndex,
                                                                    String instruction, String methodName,
                                                                    StackValue objectCalled,
                                                                    List<MethodParameter> parametersForMethodCallInstruction,
                                                                    ImmutablePair<String, String> returnType,
                                                                    List<String> signatureExceptions,
                                                                    StackValue valueReturned, int methodAccess,
                                                                    boolean isLambda, boolean isOwnerTheClassBeingAnalysed,
                                                                    MethodCallInstructionConstructor constructor,
                                                                    boolean isMethodInherited,
                                                                    String ownerClass) {
        // Calls into lambda bodies are treated as belonging to the analysed class even though the
        // owner check is false for them.
        boolean isSameClassAnalysed = isOwnerTheClassBeingAnalysed || isLambda;
        if ((objectCalled != null && "this".equals(objectCalled.getReference())) || isLambda || constructor != null) {
            return new MethodCallInstructionInternalMethod(lineNumber,
                    label, instructionIndex, instruction, methodName, null,
                    parametersForMethodCallInstruction, isSameClassAnalysed, returnType, signatureExceptions, valueReturned,
                    methodAccess, isMethodInherited, ownerClass);
        } else if (objectCalled instanceof FieldStackValue) {
            FieldStackValue fieldCalled = (FieldStackValue) objectCalled;
            return new MethodCallInstructionField(lineNumber, label, instructionIndex,
                    instruction, methodName, fieldCalled,
                    parametersForMethodCallInstruction, returnType,
                    signatureExceptions, valueReturned, methodAccess);
        } else if (objectCalled instanceof VariableStackValue) {
            return new MethodCallInstructionLocalVariable(lineNumber, label,
                    instructionIndex, instruction, methodName, (VariableStackValue) objectCalled,
                    parametersForMethodCallInstruction, returnType,
                    signatureExceptions, valueReturned, methodAccess);
        } else {
            return new MethodCallInstructionTransitive(lineNumber,
                    label, instructionIndex, instruction, methodName, objectCalled,
                    parametersForMethodCallInstruction, returnType, signatureExceptions,
                    valueReturned, methodAccess);
        }
    }

    /**
     * Prefers the metadata's generic return type unless it is a type variable. When that yields
     * null or java.lang.Object and the return type is a stream, it inherits the receiver's
     * generic. For example, with null metadata, a stream return type and a receiver generic of
     * java.lang.String, the result is java.lang.String.
     */
    private static String obtainGenericType(StackValue objectCalled, String classNameReturnType, MethodMetadata methodMetadata) {
        String genericType = null;
        if (methodMetadata != null && !methodMetadata.isGenericReturnTypeVariable()) {
            genericType = methodMetadata.getGenericReturnType();
        }
        if ((genericType == null || "java.lang.Object".equals(genericType))
                && TypeUtil.isStream(classNameReturnType)) {
            genericType = objectCalled.getGenericType();
        }
        return genericType;
    }

    /**
     * Wraps each passed stack value as a MethodParameter, using the declared parameter at the same
     * index for names and types; it assumes the metadata lists at least as many parameters as were
     * passed.
     */
    private List<MethodParameter> extractMethodParametersFromParametersPassed(MethodMetadata methodMetadata, List<? extends BasicValue> parameters) {
        List<MethodParameter> ret = new ArrayList<>();
        for (int i = 0; i < parameters.size(); i++) {
            BasicValue basicValue = parameters.get(i);
            MethodParameterMetadata metadata = methodMetadata == null ? null : methodMetadata.getParameters().get(i);
            StackValue parameter = (StackValue) basicValue;
            String classType = parameter.getClassType();
            Value realValue = parameter.getRealValue();
            // The JVM carries boolean, char, short and byte arguments as int on the operand stack.
            // When the declared type is one of these, the stack value and any known real value are
            // retyped in place and the value is converted. For example, a constant 1 passed to a
            // boolean parameter is retyped to boolean.
            if (metadata != null && "int".equals(parameter.getClassType()) &&
                    List.of("boolean", "char", "short", "byte").contains(metadata.getType())) {
                parameter.setClassType(metadata.getType());
                classType = metadata.getType();
                if (realValue != null) {
                    realValue.setValueType(metadata.getType());
                    InstructionHandlerUtil.treatIntegerConversionReturnedValue(realValue);
                }
            }
            // An unknown stack type falls back to the declared parameter type, but only when there
            // is no real value and the declared type is not a private anonymous inner class.
            if (classType == null && metadata != null && metadata.getType() != null &&
                    !innerClassAnalyzer.isPrivateAnonymousInnerClass(metadata.getType()) && realValue == null) {
                classType = metadata.getType();
            }
            // A real value standing for a private inner class or lambda takes the declared
            // parameter type as its value type.
            if (metadata != null && realValue != null && parameter.getRealValue().getIxnevioType() ==
                    IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA) {
                realValue.setValueType(metadata.getType());
            }
            String genericType = parameter.getGenericType();
            // The declared generic type wins only when the class types agree, so a stack value
            // whose class type is more specific keeps its own generic type.
            if (metadata != null && metadata.getType() != null && metadata.getGenericType() != null &&
                    Objects.equals(classType, metadata.getType()) && !Objects.equals(genericType, metadata.getGenericType())) {
                genericType = metadata.getGenericType();
            }
            ret.add(new MethodParameter(metadata == null ? null : metadata.getName(), parameter.getReference(), classType,
                    genericType, parameter, List.of()));
        }
        return ret;
    }

    /**
     * Label names come from the wrapper, so identical labels map to the same name throughout the
     * method.
     */
    private String toLabelName(LabelNode node) {
        return wrapper.getLabelName(node);
    }
}
