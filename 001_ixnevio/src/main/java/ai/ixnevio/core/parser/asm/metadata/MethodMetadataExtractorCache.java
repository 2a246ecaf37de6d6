/*
 * Caches ClassMetadata per class name for the current execution context and answers method lookups
 * from it. extractMetadataForClass reads a class with ASM, collects its own methods plus
 * non-private methods from its superclass chain and interfaces, copies its fields, and can also
 * attach class, method and parameter annotations. The public queries all go through that cached
 * metadata and filter the method list by name, parameter types, access flags, return type and
 * declared exceptions. They serve lookups for exact or compatible signatures, public constructors,
 * static factory methods and builder-style construction.
 */
package ai.ixnevio.core.parser.asm.metadata;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationsAnalyzer;
import ai.ixnevio.core.parser.asm.metadata.visitor.ClassMetadataVisitor;
import ai.ixnevio.core.parser.asm.util.ClassReaderFactory;
import ai.ixnevio.core.parser.asm.util.IxnevioCantFindClassException;
import ai.ixnevio.core.parser.model.Annotation;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

@Slf4j
public class MethodMetadataExtractorCache {

    /**
     * Each execution context owns its own instance, so entries are not shared across contexts.
     */
    public static MethodMetadataExtractorCache getInstance() {
        return ExecutionContextHolder.get().getMethodMetadataExtractorCache();
    }


    /**
     * Keyed by the class name the caller passed in; entries stay until clearClassMetadataCache
     * removes them.
     */
    private final Map<String, ClassMetadata> metadataExtracted = new HashMap<>();

    /**
     * The first call for a class decides what is cached. If it ran with populateAnnotationInfo
     * false, later calls asking for annotations get the cached entry without them.
     */
    private ClassMetadata extractMetadataForClass(String className, boolean populateAnnotationInfo, boolean withRetry) {
        ClassMetadata classMetadata = metadataExtracted.get(className);
        if(classMetadata == null) {
            ClassMetadata parserClassMetadata;
            if(TypeUtil.isBasicPrimitiveType(className) || TypeUtil.isArray(className)) {
                // No class file is read for basic primitive types or arrays
                parserClassMetadata = new ClassMetadata(className, null, List.of(), Map.of());
            } else {
                // The same reader is reused below for the optional annotation pass, so the class
                // bytes are loaded only once.
                ClassReader reader = new ClassReaderFactory().create(className, withRetry);

                ClassMetadataVisitor visitor = new ClassMetadataVisitor();
                reader.accept(visitor, 0);

                // Generate base metadata
                List<MethodMetadata> allMethods = new ArrayList<>(visitor.getMethods());
                String visitorClassName = visitor.getClassName();
                String originalSuperClassName = visitor.getSuperName();
                // Inherited methods are appended after the class's own; an interface reached
                // through several paths adds its methods more than once.
                includeMethodsOfClass(allMethods, originalSuperClassName);
                for (String anInterface : visitor.getInterfaces()) {
                    includeMethodsOfClass(allMethods, anInterface);
                }
                // Fields are copied into a LinkedHashMap, which keeps the visitor's iteration
                // order.
                parserClassMetadata = new ClassMetadata(visitorClassName, originalSuperClassName, allMethods, new LinkedHashMap<>(visitor.getFields()));

                if (populateAnnotationInfo) {
                    // Read the annotations from the class tree
                    final ClassNode classNode = new ClassNode();
                    // A second pass builds a ClassNode tree, which exposes annotation nodes for
                    // the class, its methods and their parameters.
                    reader.accept(classNode, 0);
                    addAnnotations(allMethods, classNode, parserClassMetadata);

                }
            }
            // Primitive and array entries are cached too, so repeated requests skip the type
            // checks.
            metadataExtracted.put(className, parserClassMetadata);
            return parserClassMetadata;
        }
        return classMetadata;
    }

    /**
     * Each method is matched to a MethodNode by name and descriptor. Inherited methods have no
     * node in this class, so they receive no annotations here. Method-level annotations come from
     * visible ones only, while parameters take both visible and invisible ones.
     */
    private void addAnnotations(List<MethodMetadata> allMethods, ClassNode classNode, ClassMetadata classMetadata) {
        addAnnotationsInfo(classNode.visibleAnnotations, classMetadata.getClassAnnotations());
        allMethods.forEach(methodMetadata -> {
            MethodNode method = classNode.methods.stream()
                    .filter(methodNode -> Objects.equals(methodNode.desc, methodMetadata.getDesc())
                            && Objects.equals(methodNode.name, methodMetadata.getName()))
                    .findFirst()
                    .orElse(null);

            if(method != null)
            {
                List<AnnotationNode>[] visibleParameterAnnotations = method.visibleParameterAnnotations;
                List<AnnotationNode>[] invisibleParameterAnnotations = method.invisibleParameterAnnotations;
                addAnnotationsInfo(method.visibleAnnotations, methodMetadata.getMethodAnnotations());
                addParameterAnnotations(methodMetadata.getParameters(), visibleParameterAnnotations, invisibleParameterAnnotations);
            }
        });
    }

    private void addAnnotationsInfo(List<AnnotationNode> annotationNodeList, List<Annotation> metadataAnnotationsList) {
        List<AnnotationInformation> annotationInformationList = new AnnotationsAnalyzer().getAnnotations(annotationNodeList);
        metadataAnnotationsList.addAll(createAnnotations(annotationInformationList));
    }

    private List<Annotation> createAnnotations(List<AnnotationInformation> classAnnotations) {
        return classAnnotations.stream().map(annotationInformation -> new Annotation(annotationInformation.getCompleteName(), annotationInformation.getValues())).toList();
    }

    /**
     * The annotation arrays are indexed by parameter position, so when present they must be at
     * least as long as the parameter list.
     */
    private void addParameterAnnotations(List<MethodParameterMetadata> parameters, List<AnnotationNode>[] visibleParameterAnnotations, List<AnnotationNode>[] invisibleParameterAnnotations) {

        for (int i = 0; i < parameters.size(); i++) {
            MethodParameterMetadata parameter = parameters.get(i);
            List<AnnotationNode> allParameterAnnotations = new ArrayList<>();
            if (visibleParameterAnnotations != null && visibleParameterAnnotations[i] != null) {
                allParameterAnnotations.addAll(visibleParameterAnnotations[i]);
            }
            if (invisibleParameterAnnotations != null && invisibleParameterAnnotations[i] != null) {
                allParameterAnnotations.addAll(invisibleParameterAnnotations[i]);
            }
            List<AnnotationInformation> parameterAnnotations = new AnnotationsAnalyzer().getAnnotations(allParameterAnnotations);
            parameter.getParameterAnnotations().addAll(parameterAnnotations);
        }
    }

    /**
     * Walks up the superclass chain in a loop and recurses into each interface, stopping when a
     * class reports no superclass. Private methods, constructors and static initializers are
     * dropped. These reads bypass the cache and use no retry.
     */
    private static void includeMethodsOfClass(final List<MethodMetadata> allMethods, String superClassName) {
        while(superClassName != null) {
            ClassMetadataVisitor visitorParent = new ClassMetadataVisitor();
            ClassReader reader = new ClassReaderFactory().create(superClassName, false);
            reader.accept(visitorParent, 0);
            allMethods.addAll(visitorParent.getMethods().stream().filter(method -> !MethodUtil.isPrivateAccess(method.getAccess()) && !"<init>".equals(method.getName()) && !"<clinit>".equals(method.getName())).toList());
            for (String anInterface : visitorParent.getInterfaces()) {
                includeMethodsOfClass(allMethods, anInterface);
            }
            superClassName = visitorParent.getSuperName();
        }
    }

    // Private methods of the class itself are not filtered out here.
    public MethodMetadata getMethodMetadata(String className, String name, List<String> parameterTypes, boolean populateAnnotationInfo) {

        final String strParameters = String.join(",", parameterTypes);

       List <MethodMetadata> methods =  extractMetadataForClass(className, populateAnnotationInfo, true).getMethods();
       return methods.stream()
               .filter(m -> Objects.equals(name, m.getName()))
                .filter(m -> {
                    final String methodsParameters = m.getParameters().stream().map(MethodParameterMetadata::getType).collect(Collectors.joining(","));
                    return methodsParameters.equals(strParameters);
                }).findFirst().orElse(null);
    }

    /*
        Tries an exact parameter match first, then falls back to parameter types that are considered the same argument type.
     */
    public MethodMetadata getMethodMetadataAllowingInheritedParamTypes(final String className, final String name, final List<String> parameterTypes) {

        if(className == null || name == null)
            return null;
        try {
            MethodMetadata methodMetadata = getMethodMetadata(className, name, parameterTypes, false);
            if (methodMetadata != null)
                return methodMetadata;
            List<MethodMetadata> methods = extractMetadataForClass(className, false, true).getMethods();
            return methods.stream()
                    .filter(m -> Objects.equals(name, m.getName())
                            && parameterTypes.size() == m.getParameters().size())
                    .filter(m -> {
                        return IntStream.range(0, parameterTypes.size())
                                .allMatch(i -> {
                                    return ClassUtil.isConsideredSameArgumentType(m.getParameters().get(i).getType(), parameterTypes.get(i));
                                });
                    }).findFirst().orElse(null);

        }catch (IxnevioCantFindClassException ex) {
            return null;
        }
    }

    //Note: No check for whether the class is abstract or not.
    public List<MethodMetadata> getAllPublicConstructorMetadata(String className) {
        List <MethodMetadata> methods =  extractMetadataForClass(className, false, true).getMethods();
        return methods.stream().filter(m -> "<init>".equals(m.getName()))
                .filter(m -> Modifier.isPublic(m.getAccess()))
                .filter(this::notHasCheckedException).toList();
    }

    /**
     * Returns an empty list for a null class or method name. Matches by parameter count only, not
     * by parameter types.
     */
    public List<MethodMetadata> getMethodMetadataNotAbstract(final String className, final String methodName, final int argCount) {
        if(className == null || methodName == null)
            return List.of();
      final List<MethodMetadata> methods =  extractMetadataForClass(className, false, true).getMethods();
      return methods.stream().filter(m -> methodName.equals(m.getName()))
              .filter(m -> m.getParameters().size() == argCount)
              .filter(m -> !Modifier.isAbstract(m.getAccess())).toList();
    }

    /**
     * A null exception list counts as declaring no checked exceptions.
     */
    private boolean notHasCheckedException(MethodMetadata m) {
       return m.getThrowsExceptions() == null || m.getThrowsExceptions().stream().allMatch(Predicate.not(TypeUtil::isCheckedException));
    }

    /**
     * Static factory methods: public static methods whose return type equals className exactly and
     * that declare no checked exception.
     */
    public List<MethodMetadata> getAllPublicStaticConstructFunctionMetadata(String className) {
        final List<MethodMetadata> methods = extractMetadataForClass(className, false, true).getMethods();
        return methods.stream().filter(m -> Modifier.isStatic(m.getAccess()))
                .filter(m -> Modifier.isPublic(m.getAccess()))
                .filter(m -> Objects.equals(m.getReturnType(), className))
                .filter(this::notHasCheckedException).toList();
    }

    /**
     * Same filter as above, plus every parameter must be a basic type; a method with no parameters
     * passes because allMatch on an empty stream is true.
     */
    public List<MethodMetadata> getPublicStaticConstructFunctionWithBasicParametersMetadata(String className) {
        final List<MethodMetadata> methods = extractMetadataForClass(className, false, true).getMethods();
        return methods.stream().filter(m -> Modifier.isStatic(m.getAccess()))
                .filter(m -> Modifier.isPublic(m.getAccess()))
                .filter(m -> Objects.equals(m.getReturnType(), className))
                .filter(this::notHasCheckedException)
                .filter(this::hasOnlyBasicTypeParameters).toList();
    }

    // Returns the return type of a public static no-arg builder() method, or null if there is none
    public String checkIfBuilderStaticFunctionAndReturnBuilderClass(String className) {
        // Looks for a public static no-argument "builder" method without checked exceptions.
        final List<MethodMetadata> methods = extractMetadataForClass(className, false, true).getMethods();
        MethodMetadata builderFuncMetadata = findNoArgMethodMetadataBasedOnMethodName(methods, "builder", true);
        if(builderFuncMetadata == null)
            return null;
        return builderFuncMetadata.getReturnType();
    }

    /**
     * Returns false unless buildClass has a public non-static no-argument "build" method returning
     * originalClass. Otherwise it marks each field with a setter-style method: for a field "age"
     * of type int, a public instance method age(int) returning buildClass sets hasBuilderFunction.
     * Returns true even when no field is marked.
     */
    public boolean checkAndFindFieldSettingFunctions(String originalClass, String buildClass, Map<String, FieldProperties> allFields) {
        final List<MethodMetadata> methods = extractMetadataForClass(buildClass, false, true).getMethods();
        MethodMetadata buildFuncMetadata = findNoArgMethodMetadataBasedOnMethodName(methods, "build", false);
        if (buildFuncMetadata == null || !Objects.equals(originalClass, buildFuncMetadata.getReturnType()))
            return false;

        List<MethodMetadata> filteredMethods = methods.stream().filter(m -> !Modifier.isStatic(m.getAccess()))
                .filter(m -> Modifier.isPublic(m.getAccess()))
                .filter(this::notHasCheckedException)
                .filter(m -> m.getParameters().size() == 1).toList();

        Set<String> fieldNameSet = allFields.keySet();
        for(MethodMetadata m : filteredMethods) {
            if(fieldNameSet.contains(m.getName())) {
                FieldProperties fieldProperties = allFields.get(m.getName());
                if(Objects.equals(buildClass, m.getReturnType())
                        && Objects.equals(m.getParameters().get(0).getType(), fieldProperties.getValueType())) {
                    //Builder method named after the field, taking the field's type and returning the builder
                    fieldProperties.setHasBuilderFunction(true);
                }
            }
        }
        return true;
    }

    /**
     * Matches exactly the requested static-ness, so an instance "builder" or a static "build" is
     * ignored. The first match in list order wins.
     */
    private MethodMetadata findNoArgMethodMetadataBasedOnMethodName(List<MethodMetadata> methods, String methodName, boolean isStatic) {
        return methods.stream()
                .filter(m -> Modifier.isStatic(m.getAccess()) == isStatic)
                .filter(m -> Modifier.isPublic(m.getAccess()))
                .filter(m -> Objects.equals(m.getName(), methodName))
                .filter(this::notHasCheckedException)
                .filter(m -> m.getParameters().isEmpty())
                .findFirst().orElse(null);
    }

    private boolean hasOnlyBasicTypeParameters(MethodMetadata m) {
        return m.getParameters().stream().allMatch(p -> TypeUtil.isBasicType(p.getType()));
    }


    /**
     * Always requests annotations and retries, but a class already cached without annotations is
     * returned as it is.
     */
    public ClassMetadata getClassMetadata(String className) {
        return extractMetadataForClass(className, true, true);
    }

    public ClassMetadata getClassMetadata(String className, boolean populateAnnotationInfo, boolean withRetry) {
        return extractMetadataForClass(className, populateAnnotationInfo, withRetry);
    }

    /**
     * After removal the next lookup reads the class again, e.g. to reload it with annotations.
     */
    public void clearClassMetadataCache(String className) {
        metadataExtracted.remove(className);
    }
}
