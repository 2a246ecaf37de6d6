/*
 * Walks an ASM generic signature, forwarding each overridden visit to a TraceSignatureVisitor that
 * renders Java-like text, while recording the type variables used and the first class type
 * bounding each formal type parameter. The bound map and variable list are shared by reference
 * with the child resolver made for the return type, so both parts of a method signature fill one
 * state. After the signature has been accepted, the resolve and getReturnType methods substitute
 * each recorded variable in the rendered text with its bound, or java.lang.Object when none was
 * recorded.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.util.TraceSignatureVisitor;

/**
 * Resolves generic type parameters in method signatures.
 */
public class GenericTypeResolver extends SignatureVisitor {

    private final TraceSignatureVisitor traceVisitor;
    /**
     * Distinct type variable names in the order first seen, shared with any child resolver.
     */
    private final List<String> typeVariables;
    /**
     * Formal parameter name mapped to the dotted name of the first class type in its bound.
     */
    private final Map<String, String> formalTypesMap;
    private final boolean replaceExisting;

    /**
     * Pending pair collected between visitFormalTypeParameter and visitEnd, then cleared.
     */
    private String currentFormalType;
    private String currentClassType;

    public GenericTypeResolver(int access, Map<String, String> existingFormalTypes, boolean replaceExisting) {
        super(Opcodes.ASM9);
        this.traceVisitor = new TraceSignatureVisitor(access);
        // Copies the caller's map, so recorded bounds never alter it; a null map throws from the
        // HashMap copy constructor.
        this.formalTypesMap = new HashMap<>(existingFormalTypes);
        this.replaceExisting = replaceExisting;
        this.typeVariables = new ArrayList<>();
    }

    /**
     * Shares the given map and list by reference, so anything this instance records is visible to
     * its creator.
     */
    public GenericTypeResolver(TraceSignatureVisitor traceVisitor, Map<String, String> formalTypesMap,
                           List<String> typeVariables, boolean replaceExisting) {
        super(Opcodes.ASM9);
        this.traceVisitor = traceVisitor;
        this.formalTypesMap = formalTypesMap;
        this.typeVariables = typeVariables;
        this.replaceExisting = replaceExisting;
    }

    @Override
    public void visitFormalTypeParameter(String name) {
        traceVisitor.visitFormalTypeParameter(name);
        currentFormalType = name;
        // Cleared so the first class type after this formal is taken as its bound.
        currentClassType = null;
    }

    @Override
    public SignatureVisitor visitClassBound() {
        traceVisitor.visitClassBound();
        return this;
    }

    @Override
    public SignatureVisitor visitInterfaceBound() {
        traceVisitor.visitInterfaceBound();
        return this;
    }

    @Override
    public SignatureVisitor visitSuperclass() {
        traceVisitor.visitSuperclass();
        return this;
    }

    @Override
    public SignatureVisitor visitInterface() {
        traceVisitor.visitInterface();
        return this;
    }

    @Override
    public SignatureVisitor visitParameterType() {
        traceVisitor.visitParameterType();
        return this;
    }

    @Override
    public SignatureVisitor visitReturnType() {
        TraceSignatureVisitor returnVisitor = (TraceSignatureVisitor) traceVisitor.visitReturnType();
        // The child renders into the return-type trace visitor but records into the same map and
        // list; its own pending formal is null, so it never adds bounds.
        return new GenericTypeResolver(returnVisitor, formalTypesMap, typeVariables, replaceExisting);
    }

    @Override
    public SignatureVisitor visitExceptionType() {
        traceVisitor.visitExceptionType();
        return this;
    }

    @Override
    public void visitBaseType(char descriptor) {
        traceVisitor.visitBaseType(descriptor);
    }

    @Override
    public void visitTypeVariable(String name) {
        traceVisitor.visitTypeVariable(name);
        if (!typeVariables.contains(name)) {
            typeVariables.add(name);
        }
    }

    @Override
    public SignatureVisitor visitArrayType() {
        traceVisitor.visitArrayType();
        return this;
    }

    @Override
    public void visitClassType(String name) {
        // Internal names are converted before both rendering and recording, so java/lang/Number
        // becomes java.lang.Number.
        String className = name.replace('/', '.');
        // Only the first class type is kept; for T bounded by Comparable<Foo>, Comparable is
        // recorded, because the inner visitEnd for Foo fires while Comparable is still current.
        if (currentClassType == null) {
            currentClassType = className;
        }
        traceVisitor.visitClassType(className);
    }

    @Override
    public void visitInnerClassType(String name) {
        traceVisitor.visitInnerClassType(name);
    }

    @Override
    public void visitTypeArgument() {
        traceVisitor.visitTypeArgument();
    }

    @Override
    public SignatureVisitor visitTypeArgument(char wildcard) {
        traceVisitor.visitTypeArgument(wildcard);
        return this;
    }

    @Override
    public void visitEnd() {
        traceVisitor.visitEnd();

        // With replaceExisting false, a mapping passed to the constructor or recorded earlier wins
        // over a later bound.
        if (currentFormalType != null && currentClassType != null) {
            if (replaceExisting) {
                formalTypesMap.put(currentFormalType, currentClassType);
            } else {
                formalTypesMap.putIfAbsent(currentFormalType, currentClassType);
            }
        }
        currentFormalType = null;
        currentClassType = null;
    }

    public String getDeclarationWithoutFormals() {
        String declaration = traceVisitor.getDeclaration();

        // Text without a formal section passes through unchanged.
        if (!declaration.startsWith("<")) {
            return declaration;
        }

        String result = declaration;
        for (String formalType : formalTypesMap.keySet()) {
            // Removes each mapped name's bound prefix; if the name still appears as a whole word,
            // returns the text before the first '<', which is empty because the text starts with
            // '<'.
            result = result.replaceAll(formalType + " extends ", "");
            if (result.matches(".*\\b" + formalType + "\\b.*")) {
                return declaration.substring(0, declaration.indexOf("<"));
            }
        }

        return result;
    }

    /**
     * Three cases: text with '<' gets full substitution, a bare variable is looked up, and a
     * variable followed by [] maps its base, so T[] with T bound to java.lang.Number gives
     * java.lang.Number[].
     */
    public String resolveDeclaration() {
        String declaration = traceVisitor.getDeclaration();

        if (declaration.contains("<")) {
            return resolveTypeVariables(declaration);
        }

        String cleaned = declaration.replace(" extends ", "");
        if (typeVariables.contains(cleaned)) {
            String resolved = formalTypesMap.get(cleaned);
            return resolved != null ? resolved : "java.lang.Object";
        }

        if (cleaned.endsWith("[]")) {
            String baseType = cleaned.replace("[]", "");
            if (typeVariables.contains(baseType)) {
                String resolvedBase = formalTypesMap.get(baseType);
                if (resolvedBase == null) resolvedBase = "java.lang.Object";
                return resolvedBase + "[]";
            }
        }

        return declaration;
    }

    public String resolveParameterDeclaration() {
        String declaration = traceVisitor.getDeclaration();

        // Cuts the formal section off at the first '('; such text must contain '(' or substring
        // throws.
        if (declaration.startsWith("<")) {
            int index = declaration.indexOf("(");
            return resolveTypeVariables(declaration.substring(index));
        } else {
            return resolveTypeVariables(declaration);
        }
    }

    private String resolveTypeVariables(String input) {
        String result = input;
        // Substitutes variables in first-seen order, using java.lang.Object for any without a
        // recorded bound.
        for (String variable : typeVariables) {
            String type = formalTypesMap.get(variable);
            if (type == null) {
                type = "java.lang.Object";
            }
            result = SignatureUtil.replaceTypeInDeclaration(result, variable, type);
        }
        return result;
    }

    public String getReturnType() {
        String returnType = traceVisitor.getReturnType();
        if (returnType == null) {
            return null;
        }

        // Parameterized and array return types get full substitution; a bare variable is looked
        // up; anything else is returned unchanged.
        if (returnType.contains("<") || TypeUtil.isArray(returnType)) {
            return resolveTypeVariables(returnType);
        }

        if (typeVariables.contains(returnType)) {
            returnType = formalTypesMap.get(returnType);
            if (returnType == null) {
                returnType = "java.lang.Object";
            }
        }

        return returnType;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getFormalTypesMap() {
        return formalTypesMap;
    }
}
