/*
 * Wraps ASM's TraceSignatureVisitor so that a generic signature is rendered as Java-like source
 * text, while the type variables it mentions are collected and each formal type parameter is
 * paired with its first class-type bound. Every visit is forwarded to the trace visitor.
 * visitFormalTypeParameter, visitClassType and visitEnd together record bounds into
 * formalTypesMap, and visitTypeVariable fills typeVariableList. After the whole signature has been
 * accepted, the getters read the trace text and replace each collected type variable with its
 * recorded bound, or with java.lang.Object when none was recorded.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.util.TraceSignatureVisitor;

/**
 * This visitor is responsible to resloving and generating types like<p>
 * Integer, String, void, Null, Foo, Bar, T, K, V, Map{@code <?, ?>}, Node{@code <T,K,V>}, List{@code <T>}, T[], List{@code <Map<T,K>? extends HashMap<T,K>>}, etc
 */
@EqualsAndHashCode
public class IxnevioSignatureVisitor extends SignatureVisitor {

    /**
     * Produces the text that every getter starts from; each visit method forwards to it before
     * doing its own bookkeeping.
     */
    private final TraceSignatureVisitor traceSignatureVisitor;
    /**
     * Type variables in order of first use, without duplicates; replaceTypeVariables substitutes
     * them in this order.
     */
    private final List<String> typeVariableList;
    /**
     * Maps a formal parameter name to the dotted name of its first class bound, e.g.
     * <T:Ljava/lang/Number;> gives T -> java.lang.Number.
     */
    @Getter
    private final Map<String, String> formalTypesMap;
    /**
     * When false, an entry already in the map, such as one passed in by the caller, is kept rather
     * than replaced by the bound found here.
     */
    private final boolean canOverwriteFormalTypesMap;
    /**
     * Set by visitFormalTypeParameter and cleared when the outermost class type ends, so only
     * class types inside a formal parameter's bounds are recorded.
     */
    private String formalTypeParameterNameBeingDefined;
    private String lastTypeVisited;
    /**
     * Nesting level of open class types: String inside List<String> raises it to 2, and only the
     * name seen at level 0 goes into lastTypeVisited.
     */
    private int classTypeDepth;

    /**
     * Copies the given map so bounds recorded here never change the caller's map, and starts an
     * empty type variable list.
     */
    public IxnevioSignatureVisitor(final int access,
                                   final Map<String, String> formalTypesMap,
                                   final boolean canOverwriteFormalTypesMap) {
        super(Opcodes.ASM9);
        //handle class, method declarations
        traceSignatureVisitor = new TraceSignatureVisitor(access);
        //handle formalTypeParameters for outerclass and methods
        this.formalTypesMap = new HashMap<>(formalTypesMap);
        this.canOverwriteFormalTypesMap = canOverwriteFormalTypesMap;
        //for class type variable vs method type variable
        typeVariableList = new ArrayList<>();
    }

    /**
     * Shares the map and list by reference, so whatever this visitor records is seen by the
     * visitor that created it.
     */
    public IxnevioSignatureVisitor(final TraceSignatureVisitor traceSignatureVisitor,
                                   final Map<String, String> formalTypesMap,
                                   final List<String> typeVariableList,
                                   final boolean canOverwriteFormalTypesMap) {
        super(Opcodes.ASM9);
        //handle class, method declarations
        this.traceSignatureVisitor = traceSignatureVisitor;
        //handle formalTypeParameters for outerclass and methods
        this.formalTypesMap = formalTypesMap;
        //for class type variable vs method type variable
        this.typeVariableList = typeVariableList;
        this.canOverwriteFormalTypesMap = canOverwriteFormalTypesMap;
    }

    @Override
    public void visitFormalTypeParameter(final String name) {
        traceSignatureVisitor.visitFormalTypeParameter(name);
        // Starting a new parameter clears lastTypeVisited, so a class type left over from an
        // earlier bound cannot be paired with this name.
        formalTypeParameterNameBeingDefined = name;
        lastTypeVisited = null;
    }

    @Override
    public SignatureVisitor visitClassBound() {
        traceSignatureVisitor.visitClassBound();
        //do not alter anything
        return this;
    }

    @Override
    public SignatureVisitor visitInterfaceBound() {
        traceSignatureVisitor.visitInterfaceBound();
        //do not alter anything
        return this;
    }

    @Override
    public SignatureVisitor visitSuperclass() {
        traceSignatureVisitor.visitSuperclass();
        //do not alter anything
        return this;
    }

    @Override
    public SignatureVisitor visitInterface() {
        traceSignatureVisitor.visitInterface();
        //do not alter anything
        return this;
    }

    @Override
    public SignatureVisitor visitParameterType() {
        traceSignatureVisitor.visitParameterType();
        //do not alter anything
        return this;
    }

    @Override
    public SignatureVisitor visitReturnType() {
        // The trace visitor writes the return type into its own buffer and hands back a visitor
        // for it; wrapping that visitor with the shared map and list puts type variables in the
        // return type into typeVariableList, which getReturnType relies on. The child keeps its
        // own depth and bound-tracking fields.
        final SignatureVisitor signatureVisitor = traceSignatureVisitor.visitReturnType();
        return new IxnevioSignatureVisitor((TraceSignatureVisitor) signatureVisitor,
                formalTypesMap,
                typeVariableList,
                canOverwriteFormalTypesMap);
    }

    @Override
    public SignatureVisitor visitExceptionType() {
        traceSignatureVisitor.visitExceptionType();
        //do not alter anything
        return this;
    }

    @Override
    public void visitBaseType(final char descriptor) {
        traceSignatureVisitor.visitBaseType(descriptor);
    }

    @Override
    public void visitTypeVariable(final String name) {
        traceSignatureVisitor.visitTypeVariable(name);
        //add it to variable list
        if (!typeVariableList.contains(name)) typeVariableList.add(name);
    }

    @Override
    public SignatureVisitor visitArrayType() {
        traceSignatureVisitor.visitArrayType();
        return this;
    }

    @Override
    public void visitClassType(final String name) {
        // Internal names such as java/util/List become java.util.List, so both the trace text and
        // the recorded bounds use dotted names.
        final String dottedName = name.replace('/', '.');
        if (classTypeDepth++ == 0) lastTypeVisited = dottedName;
        traceSignatureVisitor.visitClassType(dottedName);
    }

    @Override
    public void visitInnerClassType(final String name) {
        // Depth is left unchanged because ASM closes an outer class type and its inner parts with
        // a single visitEnd.
        traceSignatureVisitor.visitInnerClassType(name);
    }

    @Override
    public void visitTypeArgument() {
        traceSignatureVisitor.visitTypeArgument();
    }

    @Override
    public SignatureVisitor visitTypeArgument(final char tag) {
        traceSignatureVisitor.visitTypeArgument(tag);
        //do not alter anything
        return this;
    }

    @Override
    public void visitEnd() {
        traceSignatureVisitor.visitEnd();
        // Example for <T:Ljava/util/List<Ljava/lang/String;>;>: List raises depth to 1 and String
        // to 2; String's visitEnd drops it to 1 and returns, and List's drops it to 0 and records
        // T -> java.util.List. The first check keeps the depth from going below zero.
        if (classTypeDepth > 0 && --classTypeDepth > 0) return;
        // Both fields are cleared below once the outermost class type ends, and every nested visit
        // returns this. So only the first outermost class type after visitFormalTypeParameter is
        // recorded for that parameter.
        if (formalTypeParameterNameBeingDefined != null && lastTypeVisited != null) {
            // With overwriting off, an entry already present for the same name wins over this
            // bound.
            if (canOverwriteFormalTypesMap) {
                formalTypesMap.put(formalTypeParameterNameBeingDefined, lastTypeVisited);
            } else {
                formalTypesMap.putIfAbsent(formalTypeParameterNameBeingDefined, lastTypeVisited);
            }
        }
        formalTypeParameterNameBeingDefined = null;
        lastTypeVisited = null;
    }

    /**
     * For a declaration that opens with formal parameters, removes "K extends " for each known
     * parameter K (the key is used as a regex). If the key still occurs as a whole word after
     * that, the method stops and returns the text before the first '<'; otherwise it returns the
     * stripped text. A declaration without formal parameters comes back exactly as traced.
     */
    public String getClassDeclarationType() {
        String declaration = traceSignatureVisitor.getDeclaration();
        if (declaration.startsWith("<")) {
            //Map<K, V extends HashMap<K, V>>
            String finalDeclaration = declaration;
            for (final String key : formalTypesMap.keySet()) {
                finalDeclaration = finalDeclaration.replaceAll(key + " extends ", "");
                if (finalDeclaration.matches(".*\\b" + key + "\\b.*")) {
                    return declaration.substring(0, declaration.indexOf("<"));
                }
            }
            return finalDeclaration;
        } else {
            return declaration;
        }
    }

    /**
     * Used for field or type signatures. Parameterized text goes through replaceTypeVariables, and
     * a bare type variable becomes its bound or java.lang.Object. With T -> java.lang.Number, "T"
     * gives java.lang.Number and "T[]" gives java.lang.Number[]. Plain class names come back
     * unchanged.
     */
    public String getDeclarationType() {
        String declaration = traceSignatureVisitor.getDeclaration();
        if (declaration.contains("<")) {
            return replaceTypeVariables(declaration);
        }
        final String replace = declaration.replace(" extends ", "");
        if (typeVariableList.contains(replace)) {
            declaration = formalTypesMap.get(replace);
            if (declaration == null) return "java.lang.Object";
        } else if (replace.endsWith("[]")) {
            //is array
            final String replaceArr = replace.replace("[]", "");
            if (typeVariableList.contains(replaceArr)) {
                declaration = formalTypesMap.get(replaceArr);
                if (declaration == null) declaration = "java.lang.Object";
                declaration = declaration + "[]";
            }
        }
        return declaration;
    }

    /**
     * For a generic method, the leading formal section such as "<T extends java.lang.Number>" is
     * cut off at the first '(' before type variables are replaced. The return type is kept
     * separately by the trace visitor and is not part of this text.
     */
    public String getMethodDeclaration() {
        final String declaration = traceSignatureVisitor.getDeclaration();
        if (declaration.startsWith("<")) {
            return replaceTypeVariables(declaration.substring(declaration.indexOf("(")));
        }
        return replaceTypeVariables(declaration);
    }

    /**
     * Every collected variable is replaced, even one absent from the map, which falls back to
     * java.lang.Object; the text matching itself is done by
     * SignatureUtil.replaceTypeInDeclaration.
     */
    private String replaceTypeVariables(String declaration) {
        String finalDeclaration = declaration;
        for (String s : typeVariableList) {
            String replacement = formalTypesMap.get(s);
            if (replacement == null) replacement = "java.lang.Object";
            finalDeclaration = SignatureUtil.replaceTypeInDeclaration(finalDeclaration,
                    s,
                    replacement);
        }
        return finalDeclaration;
    }

    /**
     * Null when no return type was visited, as for class or field signatures. Generic or array
     * return types have every type variable replaced. A bare type variable becomes its bound or
     * java.lang.Object, and void or a plain class is returned as traced.
     */
    public String getReturnType() {
        String returnType = traceSignatureVisitor.getReturnType();
        if (returnType != null) {
            if (returnType.contains("<") || TypeUtil.isArray(returnType)) {
                return replaceTypeVariables(returnType);
            }
            if (typeVariableList.contains(returnType)) {
                returnType = formalTypesMap.get(returnType);
                if (returnType == null) return "java.lang.Object";
            }
        }
        return returnType;
    }
}
