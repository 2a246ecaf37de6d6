/*
 * Describes one method read from a class file: name, erased and generic return type, parameters,
 * thrown exceptions, access flags, descriptor and signature. It also works out how the method's
 * type variables bind for a given call. resolveGenericTypes re-parses the stored descriptor and
 * signature through SignatureUtil and pairs each formal parameter type, and its generic arguments,
 * with the matching actual argument. After construction only the parameter names and methodCalled
 * change, and ParserMethodVisitor sets both while ASM walks the method.
 */
package ai.ixnevio.core.parser.asm.metadata;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultArgumentTypes;
import ai.ixnevio.core.parser.asm.util.SignatureUtilResultReturnType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ParserMethodMetadata {
    private final String name;
    private final String returnType;
    private final String genericReturnType;//only for direct return type
    private final List<ParserMethodParameter> parameters;
    private final List<String> throwsExceptions;
    private final int access;
    /**
     * Filled by ParserClassVisitor with the values of the formal-type map returned for the return
     * type.
     */
    private final Set<String> formalTypeNames;
    private final String descriptor;
    private final String signature;

    //the formal type name as key, the real type name as value
    private final Map<String, String> formalTypesMap;
    /**
     * Set by ParserMethodVisitor once the body calls any method that takes at least one argument.
     */
    private boolean methodCalled;

    /**
     * The stored generic return text must equal one of the formal names exactly. For example, "T"
     * with T in the set gives true, while a null set gives false.
     */
    public boolean isGenericReturnType() {
        return genericReturnType != null && formalTypeNames != null && formalTypeNames.contains(genericReturnType);
    }

    //argument should have the same count with the method's parameters
    public Map<String, String> resolveGenericTypes(List<Parameter2> arguments){
        final Map<String, String> mapping2 = new HashMap<>();
        // With no formal types recorded there is nothing to bind, so the empty map is returned.
        if (formalTypesMap == null || formalTypesMap.isEmpty()) {
            return mapping2;
        }
        Set<String> formalTypeNames = formalTypesMap.keySet();
        SignatureUtilResultReturnType extractReturnType = SignatureUtil.extractReturnType(descriptor, signature, formalTypesMap, true);
        // Nothing is bound unless the return-type extraction reports some formal types.
        if (extractReturnType.getFormalTypesMap().isEmpty()) {
            return mapping2;
        }
        // Maps each formal name to itself, for example {T=T, K=K}, so any substitution
        // SignatureUtil applies leaves the formal names in the argument types to match against.
        Map<String, String> formalTypesMap2 = formalTypesMap.keySet().stream().collect(Collectors.toMap(Function.identity(), Function.identity()));
        SignatureUtilResultArgumentTypes argumentsTypesExtracted = SignatureUtil.extractArgumentsTypes(descriptor, signature, formalTypesMap2, false);

        for (int i = 0; i < arguments.size(); i++) {
            String argType = arguments.get(i).getType();
            List<String> argGenericTypes = ClassUtil.extractGenericsClasses(arguments.get(i).getGenericType());
            ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(argumentsTypesExtracted.getArgumentTypes().get(i));
            String formalType = pair.getKey();
            List<String> formalGenericTypes = ClassUtil.extractGenericsClasses(pair.getValue());

            // Later arguments overwrite an earlier binding of the same name, because put replaces
            // it.
            addGenericMapping(formalType, argType, mapping2, formalTypeNames);
            // Generic arguments pair by position only when both lists have the same length. For
            // example, two formal generics against two argument generics pair first with first and
            // second with second; any length mismatch skips the pairing for that argument.
            for (int j = 0; j < formalGenericTypes.size() && formalGenericTypes.size() == argGenericTypes.size(); j++) {
                addGenericMapping(formalGenericTypes.get(j), argGenericTypes.get(j), mapping2, formalTypeNames);
            }
        }

        return mapping2;
    }

    /**
     * Array formals are reduced through TypeUtil.arrayType on both sides before matching, so an
     * array of T set against an array of String binds T to the element type. Only names in
     * formalTypeNames are recorded.
     */
    private void addGenericMapping(String formalType, String argumentType, Map<String, String> mapping2, Set<String> formalTypeNames){
        if (TypeUtil.isArray(formalType)) {
            formalType = TypeUtil.arrayType(formalType);
            argumentType = TypeUtil.arrayType(argumentType);
        }

        if (formalTypeNames.contains(formalType)) {
            mapping2.put(formalType, argumentType);
        }

    }

    public ParserMethodMetadata(String name, String returnType, String genericReturnType, List<ParserMethodParameter> parameters, List<String> throwsExceptions, int access, Set<String> formalTypeNames, String descriptor, String signature, Map<String, String> formalTypesMap) {
        this.name = name;
        this.returnType = returnType;
        this.genericReturnType = genericReturnType;
        this.parameters = parameters;
        this.throwsExceptions = throwsExceptions;
        this.access = access;
        this.formalTypeNames = formalTypeNames;
        this.descriptor = descriptor;
        this.signature = signature;
        this.formalTypesMap = formalTypesMap;
    }

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getGenericReturnType() {
        return genericReturnType;
    }

    public List<ParserMethodParameter> getParameters() {
        return parameters;
    }

    public List<String> getThrowsExceptions() {
        return throwsExceptions;
    }

    public int getAccess() {
        return access;
    }

    public Set<String> getFormalTypeNames() {
        return formalTypeNames;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Returns the argument-derived formal map, which may be null.
     */
    public Map<String, String> getFormalTypesMap2() {
        return formalTypesMap;
    }

    public boolean isMethodCalled() {
        return methodCalled;
    }

    public void setMethodCalled(boolean methodCalled) {
        this.methodCalled = methodCalled;
    }



}
