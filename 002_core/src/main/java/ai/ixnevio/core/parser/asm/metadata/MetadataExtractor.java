/*
 * Reads class files with ASM into per-class method metadata and answers lookups over it: one
 * method by name and parameter types, public constructors, and public static methods returning the
 * class itself. Every public query goes through extractMetadata. It parses a class once, appends
 * the non-private, non-initializer methods found by walking its superclasses and interfaces, and
 * caches the result under the requested name. The cache belongs to the single shared instance and
 * holds entries until clearMetadataExtracted empties it.
 */
package ai.ixnevio.core.parser.asm.metadata;

import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.metadata.visitor.ParserClassVisitor;
import ai.ixnevio.core.parser.asm.util.ClassFileReader;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;

public class MetadataExtractor {




    private MetadataExtractor(){}

    /**
     * Holder idiom: the instance is created when Holder is first loaded, which happens on the
     * first getInstance call.
     */
    private static class Holder{
        private static final MetadataExtractor instance = new MetadataExtractor();
    }

    public static MetadataExtractor getInstance(){
        return Holder.instance;
    }

    /**
     * Entries are keyed by class name alone, so a lookup through a different class loader returns
     * whatever was cached first until this runs.
     */
    public void clearMetadataExtracted(){
    	metadataCache.clear();
    }

    private final Map<String, ParserClassMetadata> metadataCache = new HashMap<>();

    /**
     * Primitives and arrays get an entry with no super name and no methods, without reading any
     * class file. Otherwise the class's own methods, including its constructors and private ones,
     * come first and inherited ones follow. Because of that order, findFirst in findMethod picks
     * an own declaration over an inherited one with the same name and parameters.
     */
    private ParserClassMetadata extractMetadata(ClassLoader classLoader, String requestedClassName) {
        if(!metadataCache.containsKey(requestedClassName)) {
        	final ParserClassMetadata parserClassMetadata;
        	if (TypeUtil.isBasicPrimitiveType(requestedClassName)
                    || TypeUtil.isArray(requestedClassName)) {
        		parserClassMetadata =  new ParserClassMetadata(requestedClassName, null, List.of());
            } else {
                ClassReader classReader = new ClassFileReader().readClass(classLoader, requestedClassName);
                ParserClassVisitor parserClassVisitor = new ParserClassVisitor();
                // Flag 0 keeps debug info such as local-variable tables, which ParserMethodVisitor
                // reads for parameter names.
                classReader.accept(parserClassVisitor, 0);
                // Copied into a mutable list because the inherited methods are appended to it.
                List<ParserMethodMetadata> successMethods = new ArrayList<>(parserClassVisitor.getMethods());
                String owner = parserClassVisitor.getOwner();
                //collect methods from super classes and implemented interfaces
                String superClassName = parserClassVisitor.getSuperName();
                // Only the direct superclass is passed; collectInheritedMethods walks the rest of
                // the chain itself.
                collectInheritedMethods(classLoader, successMethods, superClassName);

                for (String interfaceName : parserClassVisitor.getInterfaces()) {
                    collectInheritedMethods(classLoader, successMethods, interfaceName);
                }

                parserClassMetadata = new ParserClassMetadata(owner, superClassName, successMethods);
            }
        	// Stored under the requested name even though owner is the name the class file
        	// declares.
        	metadataCache.put(requestedClassName, parserClassMetadata);
        	return parserClassMetadata;
        }else{
        	return metadataCache.get(requestedClassName);
        }

    }

    /**
     * Walks superclasses in a loop and recurses into each interface of every visited type, reading
     * each class file afresh rather than through the cache. Nothing is deduplicated. An interface
     * reached along two paths is appended twice, and overridden methods stay alongside their
     * overrides.
     */
    private static void collectInheritedMethods(ClassLoader classLoader, List<ParserMethodMetadata> successMethods, String className) {
    	while (className != null) {
            ParserClassVisitor visitor = new ParserClassVisitor();
            ClassReader reader = new ClassFileReader().readClass(classLoader, className);
            reader.accept(visitor, 0);
            successMethods.addAll(visitor.getMethods().stream()
            		.filter(m->!MethodUtil.isPrivateAccess(m.getAccess()))//can't use them anyway, not inherited
            		.filter(m->!m.getName().contains("<init>") && !m.getName().contains("<clinit>"))//can't use constructor and class initializer
            		.toList());
            for (String intf : visitor.getInterfaces()) {
                collectInheritedMethods(classLoader, successMethods, intf);
            }
            // The walk stops once a visited type reports a null super name.
            className = visitor.getSuperName();
        }
    }

    /**
     * Parameter types are compared as comma-joined strings. For example,
     * ["int","java.lang.String"] must equal "int,java.lang.String", and an empty list joins to "",
     * which matches only no-argument methods. Returns null when nothing matches.
     */
    public ParserMethodMetadata findMethod(ClassLoader classLoader, String className, String methodName, List<String> methodParameters) {
    	String methodParametersStr = String.join(",", methodParameters);
    	return  extractMetadata(classLoader, className).getMethods().stream()
    	.filter(methodMetadata->Objects.equals(methodName, methodMetadata.getName()))
    	.filter(methodMetadata->methodMetadata.getParameters().stream()
    			.map(ParserMethodParameter::getType).collect(Collectors.joining(",")).equals(methodParametersStr))
    	.findFirst().orElse(null);
    }

    /**
     * Only the class's own constructors can match, because inherited <init> entries are filtered
     * out during collection.
     */
    public List<ParserMethodMetadata> findPublicConstructors(ClassLoader classLoader, String className) {
        return extractMetadata(classLoader, className).getMethods().stream().filter(m -> "<init>".equals(m.getName()))
        		.filter(m->Modifier.isPublic(m.getAccess()))
        		.filter(m->hasNoCheckedExceptions(classLoader, m)).toList();
    }

    /**
     * A null throws list counts as none. A method passes only if no declared exception is checked,
     * according to TypeUtil with the given loader.
     */
    private boolean hasNoCheckedExceptions(ClassLoader classLoader, ParserMethodMetadata m) {
    	TypeUtil typeUtil = new TypeUtil(classLoader);
		return m.getThrowsExceptions() == null || m.getThrowsExceptions().stream().allMatch(Predicate.not(typeUtil::isCheckedException));
	}

    //find public static method directly return this class as return type
    public List<ParserMethodMetadata> findPublicStaticMethodsReturningType(ClassLoader classLoader, String className) {
        // The return type must equal className exactly. Inherited static methods count too, since
        // the collected list includes them.
        return extractMetadata(classLoader, className).getMethods().stream()
        		.filter(m->Modifier.isStatic(m.getAccess()))
        		.filter(m->Modifier.isPublic(m.getAccess()))
        		.filter(m -> Objects.equals(m.getReturnType(), className))
        		.filter(m->hasNoCheckedExceptions(classLoader, m)).toList();
    }

    //some arguments can be interface, class or array, but only primitive or string type can be used to create argument
    public List<ParserMethodMetadata> findBasicStaticFactories(ClassLoader classLoader, String className) {
        // A method with no parameters passes the basic-parameter check, because allMatch on an
        // empty stream is true.
        return extractMetadata(classLoader, className).getMethods().stream()
        		.filter(m->Modifier.isStatic(m.getAccess()))
        		.filter(m->Modifier.isPublic(m.getAccess()))
        		.filter(m -> Objects.equals(m.getReturnType(), className))
        		.filter(m->hasNoCheckedExceptions(classLoader, m))
                .filter(this::hasOnlyBasicParameters).toList();
    }

    private boolean hasOnlyBasicParameters(ParserMethodMetadata m) {
        return m.getParameters().stream().allMatch(p -> TypeUtil.isBasicType(p.getType()));
    }

    /**
     * Served from the same cache, so the result reflects the first loader used for this name.
     */
    public ParserClassMetadata getClassMetadata(ClassLoader classLoader, String className) {
        return  extractMetadata(classLoader, className);
    }

}
