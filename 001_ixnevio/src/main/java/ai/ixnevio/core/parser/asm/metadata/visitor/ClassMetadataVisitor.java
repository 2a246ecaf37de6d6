/*
 * Collects metadata for one class as an ASM ClassReader drives it. visit runs first: it records
 * the dotted class, superclass and interface names and keeps the class-level formal type map from
 * the generic signature. visitMethod and visitField then use that map to resolve generic types in
 * member signatures, so visit must come before any member callback. Each method's MethodMetadata
 * is stored in methods and also handed to a MethodMetadataVisitor, which later fills in the
 * parameter names on that same object. Fields are kept by name in the order they are declared.
 */
package ai.ixnevio.core.parser.asm.metadata.visitor;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.IxnevioSignatureVisitor;
import ai.ixnevio.core.parser.asm.metadata.FieldMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultArgumentTypes;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

@Getter
public class ClassMetadataVisitor extends ClassVisitor {

    private String className;
    private String superName;
    private String[] interfaces;
    private final List<MethodMetadata> methods = new ArrayList<>();
    private final Map<String, FieldMetadata> fields = new LinkedHashMap<>();

    /**
     * No getter is generated, so this map stays internal and serves only to resolve type variables
     * in member signatures.
     */
    @Getter(AccessLevel.NONE)
    private Map<String, String> formalTypesMapClass;

    public ClassMetadataVisitor() {
        super(Opcodes.ASM9);
        // Starts as an empty map, so a non-generic class, which has no signature, passes an empty
        // map rather than null to SignatureUtil.
        formalTypesMapClass = Map.of();
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = AsmClassUtil.obtainClassNameFromInternalType(name);
        // ASM gives a null superName for java.lang.Object, and the converter returns null for
        // null.
        this.superName = AsmClassUtil.obtainClassNameFromInternalType(superName);
        int sz = interfaces.length;
        this.interfaces = new String[sz];
        // Converts each internal name to dotted form, for example java/util/List to
        // java.util.List.
        for (int i = 0; i < sz; i++) {
            this.interfaces[i] = AsmClassUtil.obtainClassNameFromInternalType(interfaces[i]);
        }
        // Only generic classes carry a signature; otherwise the empty map from the constructor is
        // kept.
        if (signature != null) {
            IxnevioSignatureVisitor signatureVisitor = SignatureUtil.createSignatureVisitor(null, signature, Map.of(), true);
            formalTypesMapClass = signatureVisitor.getFormalTypesMap();
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // exceptions is null when the method has no throws clause, which gives an empty list.
        List<String> raisedExceptions = exceptions != null ? Stream.of(exceptions).map(AsmClassUtil::obtainClassNameFromInternalType).toList() : List.of();

        SignatureUtilResultArgumentTypes argumentsTypesWithGeneric = null;
        // The erased types come from the descriptor alone and fix the parameter count that the
        // loop below uses.
        List<String> argumentsTypes = SignatureUtil.extractArgumentsTypes(descriptor, null, Map.of(), true).getArgumentTypes();
        if (signature != null) {
            argumentsTypesWithGeneric = SignatureUtil.extractArgumentsTypes(descriptor, signature, formalTypesMapClass, true);
            // The descriptor can hold parameters that the signature omits, such as the extra
            // parameters of enum constructors. When the counts differ, the generic data is dropped
            // so that index i cannot pair a parameter with the wrong generic type.
            if (argumentsTypesWithGeneric.getArgumentTypes().size() != argumentsTypes.size()) {
                argumentsTypesWithGeneric = null;
            }
        }
        List<MethodParameterMetadata> arguments = new ArrayList<>();
        for (int i = 0; i < argumentsTypes.size(); i++) {
            String genericType = null;
            // A generic parameter type is kept only when the method declares no type variables of
            // its own, meaning its formal map is empty; otherwise every parameter gets only its
            // erased type.
            if (argumentsTypesWithGeneric != null && argumentsTypesWithGeneric.getFormalTypesMap().isEmpty()) {
                ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(argumentsTypesWithGeneric.getArgumentTypes().get(i));
                if (pair.getValue() != null) {
                    genericType = pair.getValue();
                }
            }
            // genericType stays null when no generic part was found or the generic data was
            // dropped.
            arguments.add(new MethodParameterMetadata(argumentsTypes.get(i), genericType));
        }

        // This is called even when signature is null; the class map still lets it resolve class
        // type variables used in the return type.
        SignatureUtilResultReturnType signatureUtilResultReturnType = SignatureUtil.extractReturnType(descriptor, signature, formalTypesMapClass, true);
        ImmutablePair<String, String> returnTypePair = ImmutablePair.of(signatureUtilResultReturnType.getType(), signatureUtilResultReturnType.getGenericType());

        Map<String, String> genericVariableTypesMap = signatureUtilResultReturnType.getFormalTypesMap();
        // Only the map's values are kept, so duplicate values collapse into one entry.
        Set<String> genericVariableTypes = new HashSet<>(genericVariableTypesMap.values());
        // When the generic argument data was dropped, the method's formal type map is recorded as
        // empty.
        MethodMetadata methodInfo = new MethodMetadata(name, returnTypePair.getLeft(), returnTypePair.getRight(), arguments, raisedExceptions, access, genericVariableTypes, descriptor, signature, argumentsTypesWithGeneric == null ? Collections.emptyMap() : argumentsTypesWithGeneric.getFormalTypesMap());
        methods.add(methodInfo);
        // The returned visitor shares methodInfo, so the names it finds land in the entry already
        // added to methods.
        return new MethodMetadataVisitor(methodInfo);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        ImmutablePair<String, String> pairType = SignatureUtil.extractDeclarationType(descriptor, signature, formalTypesMapClass);
        // A repeated name replaces the earlier value but keeps its original position in the
        // LinkedHashMap.
        fields.put(name, new FieldMetadata(name, pairType.getLeft(), pairType.getRight(), access));
        // Returning null tells ASM to skip this field's annotations and attributes.
        return null;
    }
}
