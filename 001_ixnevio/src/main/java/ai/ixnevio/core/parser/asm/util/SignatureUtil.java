/*
 * Turns JVM method descriptors and generic signatures into readable type strings and signature
 * text, and rewrites such text. The extract methods all go through createSignatureVisitor. It
 * feeds the generic signature, or the descriptor when there is none, to an ASM SignatureReader
 * driving an IxnevioSignatureVisitor. The extract methods then tidy the visitor's text by turning
 * ", " into "," and splitting at top-level commas. The formal types map given by the caller is
 * handed to the visitor and returned in the result objects alongside the parsed text. The
 * remaining methods work on strings alone: building "name(args) : return" keys, pulling argument
 * types or names back out, substituting type variables and printing Java-style signatures with
 * simple class names.
 */
package ai.ixnevio.core.parser.asm.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.IxnevioSignatureVisitor;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;

@Slf4j
final public class SignatureUtil {

    /**
     * Descriptor code for a void return, appended by createSignatureVisitor to a method signature
     * that ends at its closing parenthesis.
     */
    public static final String VOID_RETURN = "V";

    /**
     * Always builds the visitor with overwriting of the formal types map allowed. The visitor's
     * declaration text is normalised and then split by ClassUtil into a class part and a generic
     * part. For example " extends Map<K, V>" becomes "Map<K,V>" before the split.
     */
    public static ImmutablePair<String, String> extractDeclarationType(String desc, String signature, Map<String, String> formalTypesMap) {
        var visitor = createSignatureVisitor(desc, signature, formalTypesMap, true);
        String declarationType = visitor.getDeclarationType();
        String extendsPrefix = " extends ";
        // The prefix is removed only when it starts the text, so an " extends " further inside a
        // bound is kept.
        if (declarationType.startsWith(extendsPrefix)) {
            declarationType = declarationType.substring(extendsPrefix.length());
        }
        declarationType = declarationType.replace(", ", ",");
        return ClassUtil.extractClassAndGeneric(declarationType);
    }

    /**
     * The visitor's method declaration has every parenthesis removed and ", " turned into ",",
     * then is split only at commas outside angle brackets. The result carries the visitor's formal
     * types map, which may have been updated when overwriting is allowed.
     */
    public static SignatureUtilResultArgumentTypes extractArgumentsTypes(
            String desc, String signature, Map<String, String> formalTypesMap, boolean canOverwriteFormalTypesMap) {
        var signatureVisitor = createSignatureVisitor(desc, signature, formalTypesMap, canOverwriteFormalTypesMap);
        List<String> parameters = splitParametersSeparatedByComma(
                signatureVisitor.getMethodDeclaration().replace("(","").replace(")","").replace(", ",",")
        );
        return new SignatureUtilResultArgumentTypes(parameters, signatureVisitor.getFormalTypesMap());
    }

    /**
     * Tracks the depth of angle brackets so commas inside generics do not split. For example
     * "Map<K,V>,int" gives ["Map<K,V>", "int"]. Each piece is trimmed. Empty input gives an empty
     * list, and a blank final piece is dropped, though blank pieces between commas are kept.
     */
    public static List<String> splitParametersSeparatedByComma(String methodDeclaration) {
        List<String> parameters = new ArrayList<>();
        int balance = 0;
        int start = 0;

        for (int i = 0; i < methodDeclaration.length(); i++) {
            char c = methodDeclaration.charAt(i);
            if (c == ',' && balance == 0) {
                String parameter = methodDeclaration.substring(start, i).trim();
                parameters.add(parameter);
                start = i + 1;
            } else if (c == '<') {
                balance++;
            } else if (c == '>') {
                balance--;
            }
        }
        var lastParameter = methodDeclaration.substring(start).trim();
        if(!lastParameter.isEmpty()) {
            parameters.add(lastParameter);
        }
        return parameters;
    }

    /**
     * Keeps the order of the ASM types and returns an unmodifiable list.
     */
    public static List<String> argumentTypesToString(Type[] argumentType) {
        return Arrays.stream(argumentType).map(AsmClassUtil::getClassName).toList();
    }


    /**
     * Works like extractArgumentsTypes but reads the visitor's return type, normalises ", " to ","
     * and splits it through ClassUtil into the type and generic parts of the result.
     */
    public static SignatureUtilResultReturnType extractReturnType(String desc, String signature, Map<String, String> formalTypesMap,
               boolean canOverwriteFormalTypesMap ) {
        var signatureVisitor = createSignatureVisitor(desc, signature, formalTypesMap, canOverwriteFormalTypesMap);
        var returnType = signatureVisitor.getReturnType().replace(", ", ",");

        var pairReturnType = ClassUtil.extractClassAndGeneric(returnType);
        return new SignatureUtilResultReturnType(
                pairReturnType.getLeft(),
                pairReturnType.getRight(),
                signatureVisitor.getFormalTypesMap()
        );
    }

    /**
     * Produces the key text "name(arg1,arg2) : return". For example "get", ["int"],
     * "java.util.List", "String" gives "get(int) : java.util.List<String>". A null or empty
     * generic leaves the return type bare.
     */
    public static String buildMethodSignature(final String methodName, final List<String> argumentsTypes, String returnType, String genericReturnType) {
        if(StringUtils.isNotEmpty(genericReturnType)) {
            returnType = returnType +"<"+genericReturnType+">";
        }
        return methodName + "(" + String.join(",", argumentsTypes) + ") : " + returnType;
    }

    /**
     * Takes the text between the first "(" and the last ")", splits it at top-level commas and
     * keeps only the left part of ClassUtil's split for each piece. For example
     * "foo(List<String>,int) : void" yields the non-generic parts of "List<String>" and "int".
     * Blank input, or input without both parentheses, gives an empty list.
     */
    public static List<String> extractArgumentTypesWithoutGeneric(String methodSignature) {
        if (StringUtils.isBlank(methodSignature)) {
            return List.of();
        }
        if (methodSignature.contains("(") && methodSignature.contains(")")) {
            String parametersStr = methodSignature.substring(
                    methodSignature.indexOf("(") + 1, methodSignature.lastIndexOf(")")
            );
            List<String> parametersWithoutGenerics = new ArrayList<>();
            List<String> strings = splitParametersSeparatedByComma(parametersStr);
            for (String string : strings) {
                var pair = ClassUtil.extractClassAndGeneric(string);
                parametersWithoutGenerics.add(pair.getLeft());
            }
            return parametersWithoutGenerics;
        } else {
            return List.of();
        }
    }

    /**
     * Turns a method signature into "ClassName.methodName", or into just the class name for a
     * constructor. For example "public void run(int)" with "a.B" becomes "a.B.run". Input that is
     * blank or lacks either parenthesis is returned unchanged.
     */
    public static String extractStaticSignatureMethod(String methodSignature, String className) {
        if (!StringUtils.isBlank(methodSignature) && methodSignature.contains("(") && methodSignature.contains(")")) {
            // Check if there is a space before the '('
            if (methodSignature.lastIndexOf(" ", methodSignature.indexOf("(")) >= 0) {
                // Extract the part after the last space before the '('
                methodSignature = methodSignature.substring(methodSignature.lastIndexOf(" ", methodSignature.indexOf("(")) + 1);
            }

            // After the trim above, everything before the first "(" is the method name.
            String staticMethodName = methodSignature.substring(0, methodSignature.indexOf("("));
            if(staticMethodName.equals("<init>"))
                return className;
            return className.concat(".").concat(staticMethodName);
        }
        return methodSignature;
    }

    /**
     * Any signature containing "<init>" maps to "<init>". Otherwise the text before the first "("
     * is returned, and null, blank or parenthesis-free input comes back as it is.
     */
    public static String extractMethodNameFromConstructorSignature(String methodSignature) {
        if (StringUtils.isBlank(methodSignature)) {
            return methodSignature;
        }
        if (StringUtils.contains(methodSignature, "<init>")) {
            return "<init>";
        }
        if (methodSignature.contains("(")) {
            return methodSignature.substring(0, methodSignature.indexOf("("));
        }
        return methodSignature;
    }

    /**
     * Prefers the generic signature and falls back to the descriptor. The returned visitor holds
     * whatever state it gathered while the reader walked the signature, and the extract methods
     * read their results from that state.
     */
    public static IxnevioSignatureVisitor createSignatureVisitor(String desc, String signature, Map<String, String> formalTypesMap,
                                                                 boolean canOverwriteFormalTypesMap)  {
        var visitor = new IxnevioSignatureVisitor(0, formalTypesMap, canOverwriteFormalTypesMap);
        var signatureToAnalyze = signature == null ? desc : signature;
        // If the method does not have a declared return value, the SignatureReader is not able to correctly process
        // Ex:  toto<T, U>(Ljava/util/function/Function<TT;TU;>;Ljava/util/function/Function<TT;TU;>;Ljava/util/function/BiFunction<TT;TU;>;)

        if( signatureToAnalyze != null && signatureToAnalyze.contains("(") && signatureToAnalyze.endsWith(")")) {
            signatureToAnalyze = signatureToAnalyze + VOID_RETURN;
        }
        // The accept call drives every visitor callback synchronously, so the visitor is complete
        // once it returns.
        var signatureReader = new SignatureReader(signatureToAnalyze);
        signatureReader.accept(visitor);
        return visitor;
    }


    /**
     * Replace an access to a type variable to an access to type in a signature
     * Do not take into account T as a variable typing when an object is inside an other object
     *
     *
     * @param declaration if the generic signature is (T x, World<T> w) it is equivalent to replaceTypeInDeclaration("T x, World<T> w", "T", "B")
     * @param typeVariable the type name that the user wants to replace, matched literally
     * @param replacement the replacement string
     * @return the result of the replacement
     */
    public static String replaceTypeInDeclaration(String declaration, String typeVariable, String replacement) {
        // Special case when the replacement contains $ (replace $ by \$)
        if (replacement.contains("$")) {
            // Matcher.replaceAll treats "$" in a replacement as a group reference, so each one is
            // escaped to be inserted literally.
            replacement = replacement.replace("$", "\\$");
        }
        // Define the regular expression to match the type variable and ensure it is not part of another object or a generic type
        String regex = "(?<![\\p{Alnum}])(?:" + Pattern.quote(typeVariable) + ")(?![\\p{Alnum}])";
        // The lookarounds stop a match inside a longer alphanumeric name but allow one next to
        // "<", ">", "," or a space. For example with "T" to "B", "T x, World<T> w" becomes "B x,
        // World<B> w", while "Tx" is left alone.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(declaration);
        try {
            return matcher.replaceAll(replacement);
        }
        // If it cannot replace with regex the pattern and replacement
        // Typically occurs when pattern = "T" and replacement = "Pair<A, B>"
        // Replace Pair<Pair<T, U>, boolean> in Pair<V, boolean>
        catch (RuntimeException ignore) {
            // The fallback swaps every literal occurrence of the type variable, including ones
            // inside longer names.
            return declaration.replace(typeVariable, replacement);
        }
    }

    /**
     * Builds Java-looking text with simple class names. Constructors start with the class name;
     * other methods start with the return type and then the method name. Each parameter is written
     * as "Type name", and parameters are joined by ", ". For example a List<String> return, name
     * "get" and parameter int x give "List<String> get(int x)".
     */
    public static String buildJavaMethodSignature(MethodCallInfo methodCallInfo, boolean isConstructor, String className)  {
        StringBuilder methodSignature = new StringBuilder();
        if(isConstructor) {
            methodSignature.append(className);
        } else {
            methodSignature.append(getType(methodCallInfo.getReturnType(), methodCallInfo.getGenericReturnType()));
            methodSignature.append(" ").append(methodCallInfo.getName());
        }

        methodSignature.append("(");
        List<String> parameters = new ArrayList<>();
        methodCallInfo.getParameters().forEach(
                param -> parameters.add(getType(param.getValue().getValueType(), param.getValue().getGenericValueType()) + " " + param.getName())
        );
        methodSignature.append(String.join(", ", parameters));
        methodSignature.append(")");
        return methodSignature.toString();
    }
    /**
     * The getClassFromPackage method extracts the class name from a fully qualified class name.
     * It handles nested classes and packages and returns null if the input is null.
     *
     * @param packageName = ai.ixnevio.workspace$Workspace
     * @return class name as Workspace
     */
    private static String getClassFromPackage(String packageName) {
        // Spaces are kept as tokens, so a multi-word input keeps its spacing while each word is
        // cut to its simple name. "$" is turned into "." first, so "java.util.Map$Entry" gives
        // "Entry".
        if (null != packageName) {
            StringTokenizer packageTokens = new StringTokenizer(packageName, " ", true);
            StringBuilder finalClassName = new StringBuilder();
            while (packageTokens.hasMoreTokens()) {
                String token = packageTokens.nextToken();
                if (Objects.equals(token, " ")) {
                    finalClassName.append(" ");
                    continue;
                }

                String newToken = token.replace('$', '.');
                int lastDot = newToken.lastIndexOf('.');
                String className = newToken.substring(lastDot + 1);
                finalClassName.append(className);
            }
            return finalClassName.toString();
        }
        return null;
    }

    /**
     * Each class name inside the generic text is cut to its simple name, while "<", ">" and ","
     * are kept, with a space added after each comma. The generic part goes inside angle brackets
     * after the type's simple name and before any array suffix. For example "java.util.List[]"
     * with "java.lang.String" gives "List<String>[]". A null type gives the generic text alone,
     * and two nulls give "".
     */
    public static String getType(String type, String genericType)  {
        StringBuilder finalGenericType = new StringBuilder();
        if(genericType != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(genericType, "<,>", true);
            while (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();
                if("<,>".contains(token)) {
                    finalGenericType.append(token);
                    if(token.equals(","))
                        finalGenericType.append(" ");
                }
                else
                    finalGenericType.append(getClassFromPackage(token));
            }
        }
        StringBuilder typeWithGenerics = new StringBuilder();
        if(type != null) {
            String className = getClassFromPackage(type);

            if (className.endsWith("[]")) {
                // Separate base type and array brackets
                typeWithGenerics.append(className, 0, className.length() - 2);
                if (!finalGenericType.isEmpty()) {
                    typeWithGenerics.append("<").append(finalGenericType).append(">");
                }
                typeWithGenerics.append("[]");
            } else {
                typeWithGenerics.append(className);
                if (!finalGenericType.isEmpty()) {
                    typeWithGenerics.append("<").append(finalGenericType).append(">");
                }
            }
        } else {
            typeWithGenerics.append(finalGenericType);
        }

        return typeWithGenerics.toString();
    }

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private SignatureUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
