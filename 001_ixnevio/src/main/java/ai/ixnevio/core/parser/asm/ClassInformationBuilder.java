/*
 * Builds the class model from bytecode read with ASM, and fails when the source code of the
 * requested class cannot be found. The class's generic signature gives a formal-type map that is
 * handed to every class in the hierarchy. getAllMethods recurses up the superclass chain before
 * handling a class's own members, so inherited fields and methods come before the subclass's own
 * in the shared lists. For each method, the interpreter builds instructions, which are then tagged
 * with loop and try/catch data, fingerprinted and hashed. A try/catch id counter, the fields
 * analyzer and the list of calls to internal methods are shared across the whole hierarchy. Those
 * calls are resolved to MethodInformation objects only after every method has been collected.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.common.HashUtil;
import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.ClassModelCreatorUtil;
import ai.ixnevio.core.parser.asm.analyzer.ParserAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.ParserInterpreter;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationsAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.field.FieldsAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.innerclass.InnerClassAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.detector.LoopDetector;
import ai.ixnevio.core.parser.asm.detector.LoopInformation;
import ai.ixnevio.core.parser.asm.detector.TryCatchDetector;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.ClassReaderFactory;
import ai.ixnevio.core.parser.asm.util.MethodNodeWrapper;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultArgumentTypes;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;
import ai.ixnevio.core.parser.source.ParsedSourceCode;
import ai.ixnevio.core.parser.source.SourceCodeExtractorHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Main class to build a ClassInformation model using ASM
 */
@Slf4j
public class ClassInformationBuilder {

    /**
     * It reads the class content and start analyzing it in order to extract all the relevant information
     *
     * @param className
     * @return ClassInformation object
     */
    public ClassInformation build(String className) {
        log.debug("Build ClassInformation model for class {}", className);
        ClassReader reader = new ClassReaderFactory().create(className);
        ClassNode classNode = new ClassNode();
        // Flags 0 means ASM skips nothing, so debug data such as the source file name and line
        // numbers stay in the node.
        reader.accept(classNode, 0);
        ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(className, classNode.sourceFile);
        if (sourceCode == null) {
            throw new IxnevioException("It was not possible to get the source code of the class. className: " + className);
        }
        // Starts empty and is replaced only when the class has a generic signature; for a
        // non-generic class ASM leaves signature null, so the map stays empty and genericType
        // stays null.
        Map<String, String> formalTypesMap = Map.of();
        String genericType = null;
        if (classNode.signature != null) {
            IxnevioSignatureVisitor signatureVisitor = SignatureUtil.createSignatureVisitor(null, classNode.signature, formalTypesMap, true);
            formalTypesMap = signatureVisitor.getFormalTypesMap();
            // extract the class declaration which may contain generic information (generic class)
            String classDeclarationType = signatureVisitor.getClassDeclarationType();
            log.debug(classDeclarationType);
            genericType = ClassUtil.extractGenericFromClassDeclaration(classDeclarationType);
            log.debug(genericType);
        }
        Map<String, String> formalTypesMapFinal = formalTypesMap;
        // Ids start at 1 and the counter is shared by every method of the class and of its
        // superclasses, so try/catch block ids are unique across the whole model.
        AtomicInteger nextTryCatchBlockId = new AtomicInteger(1);
        List<MethodCallInstructionInternalMethod> allMethodCallInstructionToInternalMethod = new ArrayList<>();
        List<MethodInformation> methodInformationList = new ArrayList<>();
        FieldsAnalyzer fieldsAnalyzer = new FieldsAnalyzer();
        getAllMethods(className, className, methodInformationList, formalTypesMapFinal, nextTryCatchBlockId, allMethodCallInstructionToInternalMethod, fieldsAnalyzer);
        List<FieldStackValue> fields = new ArrayList<>(fieldsAnalyzer.getFieldsAsList());

        // now that we have all method declarations we can fill the internal method reference
        // once the method calls to internal methods have been identified
        fillInternalMethodCalls(methodInformationList, allMethodCallInstructionToInternalMethod);
        // Both the name and the package are converted from the slash-separated internal form of
        // classNode.name.
        return new ClassInformation(AsmClassUtil.obtainClassNameFromInternalType(classNode.name), AsmClassUtil.extractPackage(classNode.name),
                classNode.sourceFile, genericType, methodInformationList, fields);
    }

    /**
     * it parses the given class (it may be the class under test or the super class)
     * it collects field declaration, methods, instructions, etc.
     * Note that this method should be called recursively till the super class has been process
     *
     * @param className
     * @param classUnderTest
     * @param allMethods
     * @param formalTypesMapFinal
     * @param nextTryCatchBlockId
     * @param allMethodCallInstructionToInternalMethod
     * @param fieldsAnalyzer
     */
    private void getAllMethods(String className, String classUnderTest, List<MethodInformation> allMethods,
                               Map<String, String> formalTypesMapFinal, AtomicInteger nextTryCatchBlockId,
                               List<MethodCallInstructionInternalMethod> allMethodCallInstructionToInternalMethod, FieldsAnalyzer fieldsAnalyzer) {
        ClassReader reader = new ClassReaderFactory().create(className);
        ClassNode classNode = new ClassNode();

        // The class is read twice: the first pass only prints the bytecode as text through
        // LoggerOutputStream for debug logging, and the second fills the tree node used below.
        TraceClassVisitor visitor = new TraceClassVisitor(new PrintWriter(new LoggerOutputStream()));
        reader.accept(visitor, 0);
        reader.accept(classNode, 0);

        String parentClass = null;
        // check if the class has a superClass and it is not java class
        if (classNode.superName != null && !classNode.superName.startsWith("java")) {
            parentClass = classNode.superName;
            // process the information of the super class first
            getAllMethods(AsmClassUtil.obtainClassNameFromInternalType(classNode.superName), classUnderTest, allMethods, formalTypesMapFinal,
                    nextTryCatchBlockId, allMethodCallInstructionToInternalMethod, fieldsAnalyzer);
        }

        ParsedSourceCode sourceCode = SourceCodeExtractorHelper.getParsedSourceCode(className, classNode.sourceFile);
        // A superclass without source is tolerated, and sourceCode is then passed on as null; only
        // the class under test makes this fail.
        if (sourceCode == null && className.equals(classUnderTest)) {
            throw new IxnevioException("It was not possible to get the source code of the class. className: " + classNode.name);
        }
        AnnotationsAnalyzer interpreterAnnotations = new AnnotationsAnalyzer();
        // Fields are registered before any method of this class is interpreted, and the
        // interpreter works on the same analyzer instance.
        fieldsAnalyzer.add(classNode.name, classNode.fields, formalTypesMapFinal, parentClass, interpreterAnnotations);
        InnerClassAnalyzer innerClassAnalyzer = new InnerClassAnalyzer(classNode.innerClasses);
        classNode.methods.forEach(method -> {
            log.debug("Analyzing method {}", method.name);
            // Each method gets its own copy, so the method's own type variables never leak into
            // the class map or into other methods.
            Map<String, String> formalTypesMethodMap = new HashMap<>(formalTypesMapFinal);
            if (method.signature != null) {
                IxnevioSignatureVisitor signatureVisitor = SignatureUtil.createSignatureVisitor(null, method.signature, formalTypesMethodMap, true);
                formalTypesMethodMap = signatureVisitor.getFormalTypesMap();
            }
            MethodNodeWrapper methodWrapper = new MethodNodeWrapper(method);
            TryCatchDetector tryCatchDetector = new TryCatchDetector(nextTryCatchBlockId, methodWrapper);
            // At this point allMethods holds the superclass methods and the methods of this class
            // already handled, not the ones that follow.
            ParserInterpreter interpreter = new ParserInterpreter(classNode.name, methodWrapper, fieldsAnalyzer, innerClassAnalyzer,
                    sourceCode, formalTypesMethodMap, allMethods, classNode.methods);
            ParserAnalyzer analyzer = new ParserAnalyzer(interpreter);

            List<Instruction> allInstructions = null;
            // Any failure, including Errors, is logged and swallowed; the method is still
            // recorded, with null instructions.
            try {
                analyzer.analyze(classNode.name, method);
                allInstructions = interpreter.getInstructions();
            } catch (Throwable e) {
                log.warn("Fail to analyze method {} of class {}", method, classNode.name, e);
            }
            // Calls gathered by the interpreter are collected even when analysis failed part way.
            allMethodCallInstructionToInternalMethod.addAll(interpreter.getMethodCallInstructionToInternalMethodList());

            LoopDetector loopDetector = new LoopDetector(methodWrapper);
            List<LoopInformation> identifiedLoops = loopDetector.detectLoops();
            // Loop and try/catch tagging needs the instruction list, so a method whose analysis
            // failed gets neither.
            if (allInstructions != null) {
                // merge the loop information and instructions
                mergeLoopAndInstructions(allInstructions, identifiedLoops);
                applyTryCatchBlockToInstructions(tryCatchDetector, allInstructions);
            }
            SignatureUtilResultReturnType signatureUtilResultReturnType = SignatureUtil.extractReturnType(method.desc, method.signature, formalTypesMethodMap, true);
            SignatureUtilResultArgumentTypes argumentTypes = SignatureUtil.extractArgumentsTypes(method.desc, method.signature, formalTypesMethodMap, true);
            ImmutablePair<String, String> returnTypePair = ImmutablePair.of(signatureUtilResultReturnType.getType(), signatureUtilResultReturnType.getGenericType());
            String signature = SignatureUtil.buildMethodSignature(method.name, argumentTypes.getArgumentTypes(), returnTypePair.getLeft(), returnTypePair.getRight());
            // Declared exceptions come as internal names and are turned into class names.
            List<String> throwsExceptions = method.exceptions.stream().map(t -> AsmClassUtil.getClassName(Type.getObjectType(t))).toList();
            boolean isConstructor = ClassModelCreatorUtil.isConstructor(method.name);
            // With null instructions the fingerprint holds only the signature line.
            String fingerprintContent = createMethodFingerprintContent(className, signature, allInstructions);
            String genericReturnType = adjustGenericReturnType(returnTypePair, signatureUtilResultReturnType);
            String fingerprintHash = HashUtil.generateHash(fingerprintContent);
            List<MethodParameter> methodParameters = extractMethodParameters(interpreter.getParameters(), method.visibleParameterAnnotations, method.invisibleParameterAnnotations);
            String sourceCodeSignature = InstructionHandlerSourceCodeUtil.getSourceCodeSignatureFromSourceCode(sourceCode, method.name, methodParameters);
            // The identification uses className, the class now being processed, which for
            // inherited methods is the superclass rather than the class under test.
            allMethods.add(new MethodInformation(method.name, signature, sourceCodeSignature, methodParameters, returnTypePair.left, genericReturnType, throwsExceptions,
                    tryCatchDetector.getBlocks(), allInstructions, method.access, isConstructor, fingerprintHash, fingerprintContent,
                    className, new MethodIdentification(className, signature))
            );
        });
    }

    /**
     * Builds one line for the signature followed by one line per instruction fingerprint, then
     * replaces the class name in both dotted and slash form with "ClassUnderTest". For example,
     * with "a.b.Foo" both "a.b.Foo" and "a/b/Foo" are replaced, so the text does not depend on the
     * class name.
     */
    private String createMethodFingerprintContent(String className, String signature, List<Instruction> instructions) {
        StringBuilder fingerprint = new StringBuilder();
        fingerprint.append(signature).append("\n");
        if (instructions != null) {
            instructions.forEach(ins -> fingerprint.append(ins.buildFingerprint()).append("\n"));
        }
        String otherClassName = className.replace(".", "/");
        String fingerprintContent = fingerprint.toString().replace(className, "ClassUnderTest");
        return fingerprintContent.replace(otherClassName, "ClassUnderTest");
    }

    /**
     * Returns the generic part unchanged, except for a type that is neither a collection nor an
     * array whose generic's leading class appears as a value of the method's formal-type map. In
     * that case it returns null so that no type variable is exposed.
     */
    private String adjustGenericReturnType(ImmutablePair<String, String> returnTypePair, SignatureUtilResultReturnType signatureUtilResultReturnType) {
        if (StringUtils.isNotEmpty(returnTypePair.getRight()) &&
                !TypeUtil.isCollection(returnTypePair.getLeft(), false) &&
                !TypeUtil.isArray(returnTypePair.getLeft())) {
            ImmutablePair<String, String> genericTypePair = ClassUtil.extractClassAndGeneric(returnTypePair.getRight());
            if (signatureUtilResultReturnType.getFormalTypesMap().containsValue(genericTypePair.getLeft()))
                // if it contains a formal type as generic then we should not include it.
                return null;
        }
        return returnTypePair.getRight();
    }

    /**
     * merge the loop information and instructions
     *
     * @param instructions
     * @param loops
     */
    private void mergeLoopAndInstructions(List<Instruction> instructions, List<LoopInformation> loops) {
        // this method must run using the loops in a reverse order
        Collections.reverse(loops);
        loops.forEach(loop -> {
            // An instruction belongs to a loop when its label is one of the loop's labels.
            List<Instruction> loopInstructions = instructions.stream().filter(i -> loop.getLabels().contains(i.getLabel())).toList();
            loopInstructions.forEach(it -> it.setNestedInLoop(true));
            List<VariableStackValue> localStoredVariables = loopInstructions.stream().filter(StoreInstruction.class::isInstance)
                    .map(it -> ((StoreInstruction) it).getVariable()).toList();
            List<MethodCallInstructionLocalVariable> methodCallOnLocalVariable = loopInstructions.stream()
                    .filter(MethodCallInstructionLocalVariable.class::isInstance).map(MethodCallInstructionLocalVariable.class::cast).toList();

            // This overrides the true set above for calls on local variables. For example, a call
            // on a variable stored inside the same loop is set to false, while one on a variable
            // assigned before the loop stays true.
            methodCallOnLocalVariable.forEach(it -> it.setNestedInLoop(!localStoredVariables.contains(it.getLocalVariable())));
        });
    }

    /**
     * Fill the methodCalls with the reference to the internal methods
     *
     * @param methods
     * @param allMethodCallInstructionToInternalMethod
     */
    private void fillInternalMethodCalls(List<MethodInformation> methods, List<MethodCallInstructionInternalMethod> allMethodCallInstructionToInternalMethod) {
        // When no match is found, the call is set to null and stays unresolved.
        allMethodCallInstructionToInternalMethod.forEach(mci -> mci.setInternalMethodCalled(findInternalMethod(mci, methods)));
    }

    /**
     * Narrows the candidates in three steps. First it matches by name and accepts a single match
     * if its parameter count fits and its class is the call's class or a parent of it, or if the
     * call has native access. Next it filters by parameter count and accepts a single match that
     * passes the same class check. Last it returns the first candidate whose parameter types match
     * and whose class equals the call's class exactly, or null.
     */
    private MethodInformation findInternalMethod(MethodCallInstructionInternalMethod mci, List<MethodInformation> methods) {
        List<MethodInformation> methodsList = methods.stream().filter(m -> mci.getMethodName().equals(m.getName())).toList();
        // to optimize the search if we have one method with the same signature we pick it and don't continue the search
        if (methodsList.size() == 1 && (
                (methodsList.get(0).getParameters().size() == mci.getParameters().size() && ClassUtil.isSecondClassInheritsFromFirstOrSame(methodsList.get(0).getClassName(), mci.getClassName()))
                        || MethodUtil.isNativeAccess(mci.getAccess())))
            return methodsList.get(0);
        // Now we look for a method with the same signature (number of parameters)
        // It may happen that a method is called with parent type therefore its internal implementation may be in its parent
        methodsList = methodsList.stream().filter(m -> m.getParameters().size() == mci.getParameters().size()).toList();
        if (methodsList.size() == 1 && ClassUtil.isSecondClassInheritsFromFirstOrSame(methodsList.get(0).getClassName(), mci.getClassName()))
            return methodsList.get(0);
        return methodsList.stream().filter(m -> isSameMethodParameters(mci.getParameters(), m.getParameters()) && Objects.equals(m.getClassName(), mci.getClassName()))
                .findFirst().orElse(null);
    }

    /**
     * Compares positionally. It is only reached on candidates already filtered to the call's
     * parameter count, so both lists have the same size.
     */
    private boolean isSameMethodParameters(List<MethodParameter> parametersCallInstruction, List<MethodParameter> parametersInternalMethod) {
        for (int i = 0; i < parametersCallInstruction.size(); i++) {
            MethodParameter internalMethodParameter = parametersInternalMethod.get(i);
            MethodParameter callInternalMethodParameter = parametersCallInstruction.get(i);
            if (!checkIfTypesAreSame(internalMethodParameter.getType(), callInternalMethodParameter.getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null argument type matches any non-primitive declared type, and a declared type matches
     * when the argument's class is the same or a subclass. An int argument also matches a boolean
     * or char parameter, since the JVM carries both as int on the operand stack.
     */
    private boolean checkIfTypesAreSame(String internalMethodParameterType, String callInternalMethodParameterType) {
        return (callInternalMethodParameterType == null && internalMethodParameterType != null && !TypeUtil.isBasicPrimitiveType(internalMethodParameterType))
                || ClassUtil.isSecondClassInheritsFromFirstOrSame(internalMethodParameterType, callInternalMethodParameterType)
                || ("int".equals(callInternalMethodParameterType) && "boolean".equals(internalMethodParameterType))
                || ("int".equals(callInternalMethodParameterType) && "char".equals(internalMethodParameterType));
    }

    /**
     * Apply the TryCatchBlock information to the instructions
     *
     * @param detector
     * @param instructions
     */
    private void applyTryCatchBlockToInstructions(TryCatchDetector detector, List<Instruction> instructions) {
        // Each instruction receives the try blocks whose range covers its instruction index.
        instructions.forEach(i -> i.setTryCatchBlocksSurrounding(detector.tryBlocksByIndex(i.getIndex())));
    }

    /**
     * Parameter values and both annotation arrays are indexed by the same parameter position.
     * Visible annotations are added before invisible ones, and the parameter's reference is used
     * as both its name and its reference.
     */
    private List<MethodParameter> extractMethodParameters(List<StackValue> parameters, List<AnnotationNode>[] visibleParameterAnnotations, List<AnnotationNode>[] invisibleParameterAnnotations) {
        List<MethodParameter> methodParameters = new ArrayList<>();
        for (int i = 0; i < parameters.size(); i++) {
            StackValue psv = parameters.get(i);
            List<AnnotationNode> allParameterAnnotations = new ArrayList<>();
            // ASM leaves the arrays null when no parameter has annotations, and leaves single
            // entries null for parameters that have none.
            if (visibleParameterAnnotations != null && visibleParameterAnnotations[i] != null) {
                allParameterAnnotations.addAll(visibleParameterAnnotations[i]);
            }
            if (invisibleParameterAnnotations != null && invisibleParameterAnnotations[i] != null) {
                allParameterAnnotations.addAll(invisibleParameterAnnotations[i]);
            }
            List<AnnotationInformation> parameterAnnotations = new AnnotationsAnalyzer().getAnnotations(allParameterAnnotations);
            methodParameters.add(new MethodParameter(psv.getReference(), psv.getReference(), psv.getClassType(), psv.getGenericType(), psv, parameterAnnotations));

        }
        return methodParameters;
    }
}
