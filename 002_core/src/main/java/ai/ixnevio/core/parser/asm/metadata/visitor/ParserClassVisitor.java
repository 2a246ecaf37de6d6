/*
 * ASM class visitor that turns one class file into ParserMethodMetadata entries, plus the class's
 * name, superclass and interfaces converted from internal form by TypeNameUtil. visit must run
 * first: it records the class-level type-variable map that visitMethod then uses to resolve each
 * method signature. Every method gets parameters typed from its erased descriptor, with generic
 * text added only when the signature parse fits. Each method also gets a ParserMethodVisitor that
 * later fills in parameter names and methodCalled. MetadataExtractor creates a new visitor for
 * each class it reads, since results accumulate in the instance.
 */
package ai.ixnevio.core.parser.asm.metadata.visitor;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodParameter;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultArgumentTypes;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ParserClassVisitor extends ClassVisitor {
    private String owner;
    private String superName;
    private String [] interfaces;
    private final List<ParserMethodMetadata> methods = new ArrayList<>();
    /**
     * Stays empty for classes without a signature, so methods then resolve against no class-level
     * type variables.
     */
    private Map<String, String> formalTypesMap = Map.of();

    public ParserClassVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        owner = TypeNameUtil.getClassNameFromInternal(name);
        this.superName = TypeNameUtil.getClassNameFromInternal(superName);
        this.interfaces = new String[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            this.interfaces[i] = TypeNameUtil.getClassNameFromInternal(interfaces[i]);
        }
        //some class has formal types defined
        if (signature != null) {
            // Only the class-level formal types are kept here; no descriptor is involved.
            formalTypesMap = SignatureUtil.createSignatureVisitor(null, signature, Map.of(), true).getFormalTypesMap();
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // A missing throws clause becomes an empty list rather than null.
        List<String> throwsExceptions = exceptions != null ? Stream.of(exceptions).map(TypeNameUtil::getClassNameFromInternal).toList() : List.of();

        SignatureUtilResultArgumentTypes argumentsTypesExtracted = null;

        // The erased descriptor decides how many parameters the method has, and it supplies each
        // parameter's type.
        List<String> typesFromDescripter = SignatureUtil.extractArgumentsTypes(descriptor, null, Map.of(), true).getArgumentTypes();
        //cut new types returned after the signature is extracted
        if (signature != null) {
            argumentsTypesExtracted = SignatureUtil.extractArgumentsTypes(descriptor, signature, formalTypesMap, true);
            // When the signature yields a different count, all generic information for this method
            // is dropped, so index i below cannot point at the wrong parameter.
            if (argumentsTypesExtracted.getArgumentTypes().size() != typesFromDescripter.size()) {
                argumentsTypesExtracted = null;
            }
        }

        List<ParserMethodParameter> parameters = new ArrayList<>();
        for (int i = 0; i < typesFromDescripter.size(); i++) {
            //if generic exists for a parameter type, and some (generic) name can't be resolved by looking inside of class
            String genericType = null;
            // A non-empty formal map from the extraction leaves every parameter of this method
            // with null generic text.
            if (argumentsTypesExtracted != null && argumentsTypesExtracted.getFormalTypesMap().isEmpty()) {
                ImmutablePair<String, String> extractClassAndGeneric = ClassUtil.extractClassAndGeneric(argumentsTypesExtracted.getArgumentTypes().get(i));
                if (extractClassAndGeneric. getValue() !=  null) {
                    genericType = extractClassAndGeneric. getValue();
                }
            }
            parameters.add(new ParserMethodParameter(typesFromDescripter.get(i), genericType));
        }

        //get return type
        SignatureUtilResultReturnType signatureUtilResult2 = SignatureUtil.extractReturnType(descriptor, signature, formalTypesMap, true);
        ImmutablePair<String, String> returnTypePair = ImmutablePair.of(signatureUtilResult2.getType(), signatureUtilResult2.getGenericType());
        Map<String, String> methodFormalTypes = signatureUtilResult2.getFormalTypesMap();

        // formalTypeNames comes from the return-type extraction, while the last argument is null
        // whenever the signature was absent or discarded. resolveGenericTypes treats that null as
        // no generics.
        ParserMethodMetadata metadataMethod = new ParserMethodMetadata(
                name,
                returnTypePair.getLeft(),
                returnTypePair.getRight(),
                parameters,
                throwsExceptions,
                access,
                new HashSet<>(methodFormalTypes.values()),
                descriptor,
                signature,
                argumentsTypesExtracted == null ? null : argumentsTypesExtracted.getFormalTypesMap());

        // Methods are appended in visit order, including this class's constructors and private
        // methods.
        methods.add(metadataMethod);
        // Returning a method visitor makes ASM feed it this method's local variables and calls,
        // which fill in parameter names and methodCalled.
        return new ParserMethodVisitor(metadataMethod);
    }

    public List<ParserMethodMetadata> getMethods() {
        return methods;
    }

    public String getOwner() {
        return owner;
    }

    public String getSuperName() {
        return superName;
    }

    public String[] getInterfaces() {
        return interfaces;
    }
}
