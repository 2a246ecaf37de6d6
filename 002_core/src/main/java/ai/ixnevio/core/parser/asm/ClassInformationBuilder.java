/*
 * Turns a compiled class, read through the given class loader, into a ClassInformation model.
 * buildClassInformation reads the bytecode and resolves class-level generics. collectClassMethods
 * then walks the superclass chain recursively, parents first, analysing each method into
 * instructions, loops, try-catch coverage, a signature and a fingerprint hash. During the walk it
 * fills shared state: the method list, the field registry, the invocation id counter and the list
 * of calls to internal methods. Only after the whole hierarchy is collected does linkMethodCalls
 * bind each recorded call to a collected method.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.common.HashUtil;
import ai.ixnevio.core.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.ClassInspector;
import ai.ixnevio.core.parser.asm.analyzer.BytecodeInterpreter;
import ai.ixnevio.core.parser.asm.analyzer.StackFrameAnalyzer;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInfoReader;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.analyzer.field.FieldStackValueRegistry;
import ai.ixnevio.core.parser.asm.analyzer.innerclass.InnerClassResolver;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.detector.LoopDetector;
import ai.ixnevio.core.parser.asm.detector.LoopInformation;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockAnalyzer;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionLocalVariable;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.util.ClassFileReader;
import ai.ixnevio.core.parser.asm.util.LabelTracker;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultArgumentTypes;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;
import ai.ixnevio.core.parser.source.JavaSourceParser;
import ai.ixnevio.core.parser.source.SourceExtractorHolder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.TraceClassVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassInformationBuilder {
    private static final Logger logger = LoggerFactory.getLogger(ClassInformationBuilder.class);

    /**
     * Passed to every class reader, source lookup, field registry and type helper created below.
     */
    private final ClassLoader classLoader;

    public ClassInformationBuilder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Throws IxnevioException when no source is found for className. The returned methods list
     * also holds methods of superclasses whose names do not start with java, with superclass
     * methods first.
     */
    public ClassInformation buildClassInformation(String className) {
        logger.debug("Build ClassInformation model for class {}", className);

        ClassFileReader classFileReader = new ClassFileReader();
        ClassReader classReader = classFileReader.readClass(classLoader, className);

        ClassNode classNode = new ClassNode();
        // Flags 0 skip nothing, so attributes such as the source file name stay available for the
        // source lookup below.
        classReader.accept(classNode, 0);

        JavaSourceParser classSource = SourceExtractorHolder.getExtractor().findSource(classLoader, className, classNode.sourceFile);
        // Only this null check uses the result; each class in the hierarchy looks up its source
        // again in collectClassMethods.
        if (classSource == null) {
            throw new IxnevioException("It was not possible to get the source code of the class. className: " + className);
        }

        Map<String, String> classFormalTypesMap = Map.of();
        String classGenericType = null;
        // A class without a signature attribute is not generic, so it keeps the empty map and a
        // null generic type.
        if (classNode.signature != null) {
            // Parses the class signature into a map of formal type names and a declaration with
            // the formals removed; the class's generic part is taken from that declaration.
            GenericTypeResolver classSignatureVisitor = SignatureUtil.createSignatureVisitor(null, classNode.signature, classFormalTypesMap, true);
            classFormalTypesMap = classSignatureVisitor.getFormalTypesMap();

            String declarationWithoutTypes = classSignatureVisitor.getDeclarationWithoutFormals();
            logger.debug(declarationWithoutTypes);
            classGenericType = ClassUtil.extractGenericFromClassDeclaration(declarationWithoutTypes);
            logger.debug(classGenericType);
        }
        // collectClassMethods never parses superclass signatures, so this one map of the analysed
        // class is the base for inherited methods too.
        Map<String, String> typesMap = classFormalTypesMap;

        // A single counter starting at 1 is handed to every TryCatchBlockAnalyzer created during
        // the walk, so it does not restart per method or per class.
        AtomicInteger invocationId = new AtomicInteger(1);
        // Every method's interpreter appends to this list during the walk; linkMethodCalls
        // consumes it once all methods exist.
        List<MethodCallInstructionInternalMethod> methodCallInstructionToInternalMethodList = new ArrayList<>();
        AnnotationInfoReader annotationInfoReader = new AnnotationInfoReader();

        List<MethodInformation> methodsFromClass = new ArrayList<>();
        // One registry serves the whole hierarchy, so fields declared in superclasses end up
        // beside the class's own fields.
        FieldStackValueRegistry fieldStackValueRegistry = new FieldStackValueRegistry(classLoader);
        collectClassMethods(classLoader, className, className, methodsFromClass, typesMap, invocationId,
                            methodCallInstructionToInternalMethodList, fieldStackValueRegistry);

        // Copied into a new list that the model keeps, apart from the registry.
        List<FieldStackValue> fields = new ArrayList<>(fieldStackValueRegistry.getAllFieldValues());
        List<AnnotationInformation> classAnnotations = annotationInfoReader.toAnnotationInfos(classNode.visibleAnnotations);

        // Must run after collectClassMethods, because a call may target a method of any class in
        // the hierarchy, including one analysed later than the call.
        this.linkMethodCalls(classLoader, methodsFromClass, methodCallInstructionToInternalMethodList);

        // classNode.name is the internal, slash-separated name; both helpers convert from that
        // form.
        return new ClassInformation(TypeNameUtil.getClassNameFromInternal(classNode.name),
                                    TypeNameUtil.getPackageName(classNode.name),
                                    classNode.sourceFile,
                                    classGenericType,
                                    methodsFromClass,
                                    classAnnotations,
                                    fields);
    }

    /**
     * Collect all the class method from all the class hierarchy
     */
    private void collectClassMethods(ClassLoader classLoader, String className, String classToAnalyzeName, List<MethodInformation> methodsFromClass, Map<String, String> typesMap, AtomicInteger invocationId, List<MethodCallInstructionInternalMethod> methodCallInstructionToInternalMethodList, FieldStackValueRegistry fieldStackValueRegistry) {
        // Used only to decide whether a method is a constructor or static initialiser.
        ClassInspector classInspector = new ClassInspector(classLoader);
        ClassFileReader classFileReader = new ClassFileReader();
        ClassReader classReader = classFileReader.readClass(classLoader, className);

        ClassNode classNode = new ClassNode();
        // The reader is accepted twice: first by a TraceClassVisitor that prints a text dump of
        // the bytecode through LogOutputStream to the debug log, then into classNode for analysis.
        classReader.accept(new TraceClassVisitor(new PrintWriter(new LogOutputStream())), 0);
        classReader.accept(classNode, 0);

        String parentClassName = null;

        // Recursion runs before this class's own fields and methods are handled, so superclass
        // entries are registered first. Any super name starting with java, which includes
        // java/lang/Object and javax packages, ends the walk. For example, Foo extends Bar extends
        // Object collects Bar, then Foo.
        if (classNode.superName != null && !classNode.superName.startsWith("java")) {
            // Kept in internal form and handed to the field registry as this class's parent.
            parentClassName = classNode.superName;
            this.collectClassMethods(classLoader, TypeNameUtil.getClassNameFromInternal(classNode.superName), classToAnalyzeName, methodsFromClass, typesMap, invocationId, methodCallInstructionToInternalMethodList, fieldStackValueRegistry);
        }

        JavaSourceParser sourceParser = SourceExtractorHolder.getExtractor().findSource(classLoader, className, classNode.sourceFile);
        // Missing source is fatal only for the analysed class; a superclass without source is
        // still analysed, with a null source parser.
        if (sourceParser == null) {
            if (className.equals(classToAnalyzeName)) {
                throw new IxnevioException("It was not possible to get the source code of the class. className: " + classNode.name);
            }
        }

        AnnotationInfoReader annotationInfoReader = new AnnotationInfoReader();

        fieldStackValueRegistry.addClassFields(classNode.name, classNode.fields, typesMap, parentClassName, annotationInfoReader);

        // Built per class from that class's own inner-class entries.
        InnerClassResolver innerClassResolver = new InnerClassResolver(classNode.innerClasses);

        classNode.methods.forEach(methodNode -> {
            logger.debug("Analyzing method {}", methodNode.name);

            // Copied per method, so method-level type variables stay out of the shared class map
            // and out of the next method.
            Map<String, String> methodFormalTypesMap = new HashMap<>(typesMap);
            if (methodNode.signature != null) {
                GenericTypeResolver methodSignatureVisitor = SignatureUtil.createSignatureVisitor(null, methodNode.signature, methodFormalTypesMap, true);
                methodFormalTypesMap = methodSignatureVisitor.getFormalTypesMap();
            }

            // One label tracker per method, shared by the try-catch analyser, the interpreter and
            // the loop detector so all three work from the same labels.
            LabelTracker labeltracker = new LabelTracker(methodNode);
            TryCatchBlockAnalyzer tryCatchBlockAnalyzer = new TryCatchBlockAnalyzer(invocationId, labeltracker);

            // The interpreter also gets the methods collected so far and this class's method
            // nodes.
            BytecodeInterpreter interpreter = new BytecodeInterpreter(classLoader, classNode.name, labeltracker, fieldStackValueRegistry, innerClassResolver, sourceParser, methodFormalTypesMap, methodsFromClass, classNode.methods);
            StackFrameAnalyzer analyzer = new StackFrameAnalyzer(interpreter);

            List<Instruction> instructions = null;
            // Any Throwable, errors included, is logged and swallowed. The method is still
            // recorded, with null instructions and a fingerprint of its signature alone.
            try {
                analyzer.analyze(classNode.name, methodNode);
                instructions = interpreter.getInstructions();
            } catch (Throwable e) {
                logger.error("Fail to analyze method {} of class {}", methodNode, classNode.name, e);
            }
            // Runs even after a failed analysis, so calls the interpreter recorded before failing
            // are still linked later.
            methodCallInstructionToInternalMethodList.addAll(interpreter.getMethodCallInstructionToInternalMethodList());

            LoopDetector loopDetector = new LoopDetector(labeltracker);

            // Loops come from the label tracker and are detected even when analysis failed, but
            // they are applied only when instructions exist.
            List<LoopInformation> loops = loopDetector.findLoops();

            if (instructions != null) {
                markLoopInstructions(instructions, loops);
                assignLocalValues(tryCatchBlockAnalyzer, instructions);
            }

            // Return and argument types are resolved against the method's formal types map, then
            // combined into the signature string.
            SignatureUtilResultReturnType methodReturnType = SignatureUtil.extractReturnType(methodNode.desc, methodNode.signature, methodFormalTypesMap, true);
            SignatureUtilResultArgumentTypes argumentsTypes = SignatureUtil.extractArgumentsTypes(methodNode.desc, methodNode.signature, methodFormalTypesMap, true);

            ImmutablePair<String, String> returnTypePair = ImmutablePair.of(methodReturnType.getType(), methodReturnType.getGenericType());
            String methodSignature = SignatureUtil.buildMethodSignature(methodNode.name, argumentsTypes.getArgumentTypes(), returnTypePair);
            // Throws clause converted from internal names to class names; ASM gives an empty list
            // when the method declares none.
            List<String> exceptions = methodNode.exceptions.stream().map(s -> TypeNameUtil.toClassName(Type.getObjectType(s))).toList();

            List<AnnotationInformation> methodAnnotations = annotationInfoReader.toAnnotationInfos(methodNode.visibleAnnotations);

            boolean init = classInspector.isInitOrClinit(methodNode.name);

            // The fingerprint text is stored and also hashed, so two methods with identical
            // signature and instruction fingerprints get the same hash.
            String methodSourceCode = this.buildMethodFingerprint(className, methodSignature, instructions);

            String genericType = this.resolveReturnGeneric(classLoader, returnTypePair, methodReturnType);

            // className here is the class currently being walked, so inherited methods carry their
            // declaring superclass's name, and their key differs from the key of a subclass
            // override.
            MethodInformation methodInformation = new MethodInformation(methodNode.name,
                                                                        methodSignature,
                                                                        this.buildParameterList(interpreter.getParameters(),
                                                                                                methodNode.visibleParameterAnnotations,
                                                                                                methodNode.invisibleParameterAnnotations),
                                                                        returnTypePair.getLeft(),
                                                                        genericType,
                                                                        exceptions,
                                                                        tryCatchBlockAnalyzer.getTryCatchBlocks(),
                                                                        instructions,
                                                                        methodAnnotations,
                                                                        methodNode.access,
                                                                        init,
                                                                        HashUtil.generateHash(methodSourceCode),
                                                                        methodSourceCode,
                                                                        className,
                                                                        new MethodSignatureKey(className, methodSignature));

            methodsFromClass.add(methodInformation);
        });
    }

    /**
     * Writes the signature as the first line and then one line per instruction fingerprint. It
     * then replaces the class name in dotted and slashed form with ClassUnderTest, so com.acme.Foo
     * and com/acme/Foo both become ClassUnderTest. With null instructions only the signature line
     * remains.
     */
    private String buildMethodFingerprint(String className, String methodSignature, List<Instruction> instructions) {
        StringBuilder methodSourceCodeBuilder = new StringBuilder();
        methodSourceCodeBuilder.append(methodSignature).append("\n");

        if (instructions != null) {
            instructions.forEach(instruction -> {
                methodSourceCodeBuilder.append(instruction.buildFingerprint()).append("\n");
            });
        }

        // The dotted form is replaced first; the slashed form catches the class name where it
        // appears as an internal name.
        String classNameWithSlash = className.replace(".", "/");
        return methodSourceCodeBuilder.toString()
                                      .replace(className, "ClassUnderTest")
                                      .replace(classNameWithSlash, "ClassUnderTest");
    }

    /**
     * Returns null only for a non-empty generic on a return type that is neither a collection nor
     * an array, and whose leading class is a value in the return type's formal types map. Every
     * other case returns the generic unchanged, including empty or null.
     */
    private String resolveReturnGeneric(ClassLoader classLoader, ImmutablePair<String, String> returnTypePair, SignatureUtilResultReturnType methodReturnType) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        String genericType = returnTypePair.getRight();
        if (StringUtils.isNotEmpty(genericType) && !typeUtil.isCollection(returnTypePair.getLeft(), false) && !TypeUtil.isArray(returnTypePair.getLeft())) {
            // Splits the generic string into its leading class and the rest; only the class part
            // is checked.
            ImmutablePair<String, String> valueTypeAndGenericForReturn = ClassUtil.extractClassAndGeneric(returnTypePair.getRight());

            if (methodReturnType.getFormalTypesMap().containsValue(valueTypeAndGenericForReturn.getLeft())) {
                return null;
            }
        }

        return returnTypePair.getRight();
    }

    private void markLoopInstructions(List<Instruction> instructions, List<LoopInformation> loops) {
        // Reverses the detector's list in place. Where loops share instructions, the loop
        // processed last, which is first in the detector's order, decides the flag of each
        // local-variable call.
        Collections.reverse(loops);
        loops.forEach(loopInformation -> {
            // An instruction belongs to a loop when its label is one of the loop's labels.
            List<Instruction> loopInstructions = instructions.stream().filter(instruction -> loopInformation.getLabels().contains(instruction.getLabel())).toList();

            loopInstructions.forEach(instruction -> instruction.setNestedInLoop(true));

            // Collects the value types of every store inside this loop; these decide the
            // local-variable calls below.
            List<StackValue.ValueType> storedValueTypes = loopInstructions.stream()
                                                                          .filter(instruction -> instruction instanceof StoreInstruction)
                                                                          .map(instruction -> ((StoreInstruction) instruction).getValueType())
                                                                          .toList();

            List<MethodCallInstructionLocalVariable> methodCallInstructionLocalVariables = loopInstructions.stream()
                                                                                                            .filter(instruction -> instruction instanceof MethodCallInstructionLocalVariable)
                                                                                                            .map(instruction -> (MethodCallInstructionLocalVariable) instruction).toList();
            // Overrides the true set just above: a local-variable call stays marked as nested only
            // when its local variable equals none of the value types stored inside this loop.
            methodCallInstructionLocalVariables.forEach(
                    methodCallInstructionLocalVariable -> methodCallInstructionLocalVariable.setNestedInLoop(
                            !storedValueTypes.contains(methodCallInstructionLocalVariable.getLocalVariable()))
            );

        });
    }

    /**
     * Sets each recorded call's parsed method; the result is null when findInvokedMethod finds no
     * candidate.
     */
    private void linkMethodCalls(ClassLoader classLoader, List<MethodInformation> methodsFromClass, List<MethodCallInstructionInternalMethod> methodCallInstructionToInternalMethodList) {
        methodCallInstructionToInternalMethodList.forEach(methodCallInstructionInternalMethod -> {
            MethodInformation invokedMethod = this.findInvokedMethod(classLoader, methodCallInstructionInternalMethod, methodsFromClass);
            methodCallInstructionInternalMethod.setParsedMethod(invokedMethod);
        });
    }

    /**
     * Tries three stages, narrowest first. A unique name match, a unique name-and-parameter-count
     * match, then the first candidate whose parameters are assignable and whose class equals the
     * call's owner. For example, a call to foo(String) with foo(String) and foo(int, int)
     * collected skips stage one (two matches) and, in stage two, returns foo(String) if its class
     * is the owner or a superclass of it.
     */
    private MethodInformation findInvokedMethod(ClassLoader classLoader, MethodCallInstructionInternalMethod methodCallInstruction, List<MethodInformation> methodsFromClass) {
        ClassUtil classUtil = new ClassUtil(classLoader);

        List<MethodInformation> methodsMatchedByName = methodsFromClass.stream()
                                                                       .filter(methodInformation -> methodCallInstruction.getMethodName().equals(methodInformation.getName()))
                                                                       .toList();
        if (methodsMatchedByName.size() == 1) {
            // A unique name match is accepted when its parameter count matches and its class is
            // the owner or a superclass of it. When MethodUtil reports native access on the call,
            // it is accepted regardless of count or class.
            if ((methodsMatchedByName.get(0).getParameters().size() == methodCallInstruction.getParameters().size()
                    && classUtil.isSecondClassInheritsFromFirstOrSame(methodsMatchedByName.get(0).getClassName(), methodCallInstruction.getOwnerName()))
                    || MethodUtil.isNativeAccess(methodCallInstruction.getAccess())) {
                return methodsMatchedByName.get(0);
            }
        }

        // Stage two filters by parameter count, and again accepts a unique result only when the
        // inheritance check passes.
        List<MethodInformation> methodsMatchedByNameAndParameterSize = methodsMatchedByName.stream()
                                                                                           .filter(methodInformation -> methodInformation.getParameters().size() == methodCallInstruction.getParameters().size())
                                                                                           .toList();
        if (methodsMatchedByNameAndParameterSize.size() == 1) {
            if (classUtil.isSecondClassInheritsFromFirstOrSame(methodsMatchedByNameAndParameterSize.get(0).getClassName(), methodCallInstruction.getOwnerName())) {
                return methodsMatchedByNameAndParameterSize.get(0);
            }
        }

        // The last stage requires an exact class match, not an inherited one. It returns null when
        // no candidate passes.
        return methodsMatchedByNameAndParameterSize
                .stream()
                .filter(methodInformation -> this.parametersMatch(classLoader, methodCallInstruction.getParameters(), methodInformation.getParameters()) && Objects.equals(methodInformation.getClassName(), methodCallInstruction.getOwnerName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Assumes both lists have the same size, which the parameter-count filter in findInvokedMethod
     * ensures; empty lists match.
     */
    private boolean parametersMatch(ClassLoader classLoader, List<Parameter> methodCallParameters, List<Parameter> methodParameters) {
        for (int i = 0; i < methodCallParameters.size(); i++) {
            Parameter methodParameter = methodParameters.get(i);
            Parameter methodCallParameter = methodCallParameters.get(i);

            if (!this.isTypeAssignable(classLoader, methodParameter.getType(), methodCallParameter.getType())) {
                return false;
            }
        }

        return true;
    }

    private boolean isTypeAssignable(ClassLoader classLoader, String methodParameterType, String methodCallParameterType) {
        ClassUtil classUtil = new ClassUtil(classLoader);

        // A null call argument type matches any declared type. int also matches boolean and char,
        // since the JVM operand stack carries booleans and chars as int values.
        return (methodCallParameterType == null && methodParameterType != null)
                || classUtil.isSecondClassInheritsFromFirstOrSame(methodParameterType, methodCallParameterType)
                || "int".equals(methodCallParameterType) && "boolean".equals(methodParameterType)
                || "int".equals(methodCallParameterType) && "char".equals(methodParameterType);
    }

    /**
     * Only try-catch coverage is set here: each instruction gets the blocks that cover its index.
     */
    private void assignLocalValues(TryCatchBlockAnalyzer tryCatchBlockAnalyzer, List<Instruction> instructions) {
        instructions.forEach(instruction -> {
            instruction.setTryCatchBlocksSurrounding(tryCatchBlockAnalyzer.findBlocksCovering(instruction.getIndex()));
        });
    }

    private List<Parameter> buildParameterList(List<StackValue> parameters, List<AnnotationNode>[] visibleParameterAnnotations, List<AnnotationNode>[] invisibleParameterAnnotations) {
        List<Parameter> parametersModelList = new ArrayList<>();
        // Walks the parameters the interpreter found; the annotation arrays are indexed by the
        // same position.
        for (int i = 0; i < parameters.size(); i++) {
            StackValue stackValue = parameters.get(i);

            List<AnnotationNode> annotationNodes = new ArrayList<>();

            // ASM leaves these arrays null when a method has no such annotations, and single
            // entries null for unannotated parameters. Visible annotations are added before
            // invisible ones.
            if (visibleParameterAnnotations != null && visibleParameterAnnotations[i] != null) {
                annotationNodes.addAll(visibleParameterAnnotations[i]);
            }


            if (invisibleParameterAnnotations != null && invisibleParameterAnnotations[i] != null) {
                annotationNodes.addAll(invisibleParameterAnnotations[i]);
            }

            List<AnnotationInformation> methodParameterAnnotations = new AnnotationInfoReader().toAnnotationInfos(annotationNodes);

            // Name, type and generic come from the parameter's stack value, which is also kept
            // whole.
            parametersModelList.add(new Parameter(stackValue.getReference(), stackValue.getClassType(), stackValue.getGenericType(), stackValue, methodParameterAnnotations));
        }
        return parametersModelList;
    }
}
