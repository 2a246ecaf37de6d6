package ai.ixnevio.core.parser.asm.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.GenericTypeResolver;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for parsing and manipulating generic method signatures.
 *
 * <p>This class provides comprehensive utilities for working with Java method signatures,
 * particularly focused on generic type resolution and signature parsing. It handles:</p>
 *
 * <ul>
 *   <li>Extracting argument types from method signatures</li>
 *   <li>Parsing return types from method signatures</li>
 *   <li>Resolving generic type parameters</li>
 *   <li>Building complete method signatures</li>
 *   <li>Type name transformation and formatting</li>
 * </ul>
 *
 * <p>All methods are static, and the class cannot be instantiated as instances
 * are not meaningful.</p>
 *
 */
public final class SignatureUtil {

  private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

  /**
   * Constant representing the void return type in method signatures.
   */
  public static final String VOID_RETURN = "V";

  /**
   * Extracts declaration type information from method signature.
   *
   * <p>This method parses the signature to determine the declaration type,
   * which is useful for generic type analysis.</p>
   *
   * @param descriptor The Java bytecode method descriptor (null if not available)
   * @param signature The Java bytecode generic signature (null if not available)
   * @param formalTypesMap Map of formal type parameters to their resolved types
   * @return ImmutablePair containing the declaration type information
   */
  public static ImmutablePair<String, String> extractDeclarationType(String descriptor, String signature, Map<String, String> formalTypesMap) {
    // Declaration mode is always on here, whatever mode other callers use.
    GenericTypeResolver genericTypeResolver = createSignatureVisitor(descriptor, signature, formalTypesMap, true);
    final String declarationType = genericTypeResolver.resolveDeclaration();

    // Remove leading "extends" keyword if present
    String declarationTypeCleaned = declarationType;
    // Only a leading " extends " (with its leading space) is stripped, so " extends
    // java.lang.Number" becomes "java.lang.Number"; an inner "extends" is kept.
    String extendsWithSpace = " extends ";
    if (declarationTypeCleaned.startsWith(extendsWithSpace)) {
      declarationTypeCleaned = declarationTypeCleaned.substring(extendsWithSpace.length());
    }

    // Collapsing ", " to "," keeps generic arguments in the same no-space form that
    // extractReturnType and buildMethodSignature use.
    return ClassUtil.extractClassAndGeneric(declarationTypeCleaned.replace(", ",","));
  }

  /**
   * Extracts argument types from method signature.
   *
   * <p>This method parses the method signature to extract all parameter types,
   * handling generic types and nested parameters.</p>
   *
   * @param descriptor The Java bytecode method descriptor
   * @param signature The Java bytecode generic signature (null if not available)
   * @param formalTypesMap Map of formal type parameters to their resolved types
   * @param declarationMode Whether to use declaration mode for parsing
   * @return SignatureUtilResultArgumentTypes containing argument types and formal types map
   */
  public static SignatureUtilResultArgumentTypes extractArgumentsTypes(String descriptor, String signature, Map<String, String> formalTypesMap, boolean declarationMode) {
    // All parentheses are removed and ", " becomes ","; for example "(java.util.Map<K, V>, int)"
    // becomes "java.util.Map<K,V>,int", which splits into "java.util.Map<K,V>" and "int".
    GenericTypeResolver genericTypeResolver = createSignatureVisitor(descriptor, signature, formalTypesMap, declarationMode);
    final String argumentTypesString = genericTypeResolver.resolveParameterDeclaration();

    // Clean up parentheses and normalize spacing
    String argumentTypesStringOutOfParentheses = argumentTypesString
      .replace("(", "")
      .replace(")", "")
      .replace(", ", ",");

    // Split parameters handling nested generics
    List<String> argumentsTypes = splitListOfParameters(argumentTypesStringOutOfParentheses);

    // The map is read from the resolver after the signature has been visited.
    return new SignatureUtilResultArgumentTypes(argumentsTypes, genericTypeResolver.getFormalTypesMap());
  }

  /**
   * Splits a parameter string into individual parameter types.
   *
   * <p>This method handles nested generic types by tracking angle brackets
   * to avoid splitting on commas within generic parameters.</p>
   *
   * @param argumentTypesStringOutOfParentheses Parameter string without parentheses
   * @return List of individual parameter type strings
   */
  private static List<String> splitListOfParameters(String argumentTypesStringOutOfParentheses) {
    List<String> result = new ArrayList<>();
    int genericDeclarationCounter = 0;
    int currentStartIndex = 0;

    // Parse character by character to handle nested generics
    for (int currentIndex = 0; currentIndex < argumentTypesStringOutOfParentheses.length(); currentIndex++) {
      final char c = argumentTypesStringOutOfParentheses.charAt(currentIndex);

      // Only commas at bracket depth zero end a parameter, so "Map<K,V>,int" splits into two
      // entries, not three.
      if (c == ',' && genericDeclarationCounter == 0) {
        // Found parameter separator outside of generics
        result.add(argumentTypesStringOutOfParentheses.substring(currentStartIndex, currentIndex).trim());
        currentStartIndex = currentIndex + 1;
      } else if (c == '<') {
        // Entering generic type parameters
        genericDeclarationCounter++;
      } else if (c == '>') {
        // Exiting generic type parameters
        genericDeclarationCounter--;
      }
    }

    // Add the last parameter
    String lastType = argumentTypesStringOutOfParentheses.substring(currentStartIndex).trim();
    // A method with no parameters yields an empty list rather than a list holding one empty
    // string.
    if (!lastType.isEmpty()) {
      result.add(lastType);
    }
    return result;
  }

  /**
   * Converts an array of ASM Type objects to their string representations.
   *
   * @param types Array of ASM Type objects
   * @return List of Java class names as strings
   */
  public static List<String> argumentTypesToString(Type[] types) {
    // Null elements map to null, and the returned list cannot be modified.
    return Arrays.stream(types)
      .map(TypeNameUtil::toClassName)
      .toList();
  }

  /**
   * Extracts return type information from method signature.
   *
   * <p>This method parses the signature to extract the return type,
   * including any generic type information.</p>
   *
   * @param descriptor The Java bytecode method descriptor
   * @param signature The Java bytecode generic signature (null if not available)
   * @param formalTypesMap Map of formal type parameters to their resolved types
   * @param declarationMode Whether to use declaration mode for parsing
   * @return SignatureUtilResultReturnType containing return type information
   */
  public static SignatureUtilResultReturnType extractReturnType(String descriptor, String signature, Map<String, String> formalTypesMap, boolean declarationMode) {
    GenericTypeResolver genericTypeResolver = createSignatureVisitor(descriptor, signature, formalTypesMap, declarationMode);
    // Same ", " to "," normalisation as extractDeclarationType before the class and generic parts
    // are separated.
    final ImmutablePair<String, String> returnType = ClassUtil.extractClassAndGeneric(genericTypeResolver.getReturnType().replace(", ", ","));
    return new SignatureUtilResultReturnType(returnType.getLeft(), returnType.getRight(), genericTypeResolver.getFormalTypesMap());
  }

  /**
   * Builds a complete method signature from components.
   *
   * <p>This method constructs a readable method signature string from
   * the method name, parameter types, and return type.</p>
   *
   * @param methodName The name of the method
   * @param argumentTypes List of parameter types
   * @param returnType Pair containing return type and generic type information
   * @return A formatted method signature string
   */
  public static String buildMethodSignature(String methodName, List<String> argumentTypes, ImmutablePair<String, String> returnType) {
    StringBuilder resultSignature = new StringBuilder();
    // A null right side means no generic part, so no angle brackets are added; for example "get",
    // ["int"], ("java.util.List", "java.lang.String") gives "get(int) :
    // java.util.List<java.lang.String>".
    String returnTypeElement = returnType.left;

    // Add generic type information if present
    if(returnType.right != null) {
      returnTypeElement += "<" + returnType.right + ">";
    }

    resultSignature.append(methodName).append("(")
      .append(String.join(",", argumentTypes))
      .append(") : ")
      .append(returnTypeElement);

    return resultSignature.toString();
  }

  /**
   * Creates a generic type resolver for signature analysis.
   *
   * <p>This method sets up a GenericTypeResolver and processes the signature
   * to extract type information. It handles signatures without a return type
   * by appending the void return type if necessary.</p>
   *
   * @param descriptor The Java bytecode method descriptor
   * @param signature The Java bytecode generic signature
   * @param formalTypesMap Map of formal type parameters to their resolved types
   * @param declarationMode Whether to use declaration mode for parsing
   * @return Configured GenericTypeResolver with processed signature
   */
  public static GenericTypeResolver createSignatureVisitor(String descriptor, String signature, Map<String, String> formalTypesMap, boolean declarationMode) {
    GenericTypeResolver genericTypeResolver = new GenericTypeResolver(0, formalTypesMap, declarationMode);
    final String signatureToVisit;

    // Use signature if available, otherwise fall back to descriptor
    if (signature == null) {
      signatureToVisit = descriptor;
    } else {
      signatureToVisit = signature;
    }

    // Ensure method descriptors have return type
    String correctedSignatureToVisit = signatureToVisit;
    // A method signature that stops at ")" gets "V" appended so the reader sees a return type; for
    // example "(I)" becomes "(I)V".
    if (correctedSignatureToVisit != null && correctedSignatureToVisit.contains("(") && correctedSignatureToVisit.endsWith(")")) {
      correctedSignatureToVisit += VOID_RETURN;
    }

    // Parse the signature
    SignatureReader signatureReader = new SignatureReader(correctedSignatureToVisit);
    signatureReader.accept(genericTypeResolver);

    return genericTypeResolver;
  }

  /**
   * Replaces a type in a declaration with another type.
   *
   * <p>This method uses regex patterns to safely replace type names
   * in declarations while avoiding partial matches within words.</p>
   *
   * @param declaration The declaration string to modify
   * @param elementType The type to be replaced
   * @param replacementType The new type to insert
   * @return Modified declaration string
   */
  public static String replaceTypeInDeclaration(String declaration, String elementType, String replacementType) {
    String replacementTypeCorrected = replacementType;
    String regexElementType = elementType;

    // Handle special regex characters in replacement
    if (replacementTypeCorrected.contains("$")) {
      replacementTypeCorrected = replacementTypeCorrected.replace("$", "\\$");
    }

    // Create regex pattern that matches only complete type names
    final Pattern regexPattern = Pattern.compile("(?<![\\p{Alnum}])(?:" + Pattern.quote(regexElementType) + ")(?![\\p{Alnum}])");
    final Matcher m = regexPattern.matcher(declaration);

    try {
      // For example, replacing "T" in "java.util.List<T>" with "java.lang.String" gives
      // "java.util.List<java.lang.String>".
      return m.replaceAll(replacementTypeCorrected);
    } catch (RuntimeException ex) {
      // Fallback to simple replacement if regex fails
      return declaration.replace(regexElementType, replacementTypeCorrected);
    }
  }

  /**
   * Builds a Java-style method signature from MethodCallInfo.
   *
   * <p>This method constructs a complete Java method signature string from
   * a MethodCallInfo object, including generic type information.</p>
   *
   * @param methodCallInfo The method call information
   * @return A formatted Java-style method signature
   */
  public static String buildJavaMethodSignature(MethodCallInfo methodCallInfo) {
    StringBuilder javaSignature = new StringBuilder();

    // Add return type with generic information
    String returnType = getType(methodCallInfo.getReturnType(), methodCallInfo.getGenericReturnType());
    javaSignature.append(returnType);
    javaSignature.append(" ").append(methodCallInfo.getName()).append("(");

    // Build parameter list
    List<String> argumentTypes = new ArrayList<>();
    // Each parameter must have a non-null value, because its types are read without a check.
    for (ParameterInfo param : methodCallInfo.getParameters()) {
      String argumentType = getType(param.getValue().getValueType(), param.getValue().getGenericValueType());
      argumentType += " " + param.getName();
      argumentTypes.add(argumentType);
    }
    javaSignature.append(String.join(", ", argumentTypes));

    javaSignature.append(")");

    return javaSignature.toString();
  }

  /**
   * Extracts class name from fully qualified package name.
   *
   * <p>This method removes package prefixes and converts $ to . for inner classes,
   * while preserving the rest of the type information.</p>
   *
   * @param genericTypeName Fully qualified type name
   * @return Simplified type name without package prefixes
   */
  private static String getClassFromPackage(String genericTypeName) {
    if (genericTypeName != null) {
      // Spaces come back as tokens, so spacing survives while each word keeps only the part after
      // its last dot; "? extends java.util.Map$Entry" becomes "? extends Map.Entry".
      StringTokenizer st = new StringTokenizer(genericTypeName, " ", true);
      StringBuilder sb = new StringBuilder();

      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        if (Objects.equals(token, " ")) {
          sb.append(" ");
        } else {
          // Extract class name after last dot and convert $ to .
          token = token.substring(token.lastIndexOf('.') + 1)
            .replace('$', '.');
          sb.append(token);
        }
      }
      return sb.toString();
    }
    return null;
  }

  /**
   * Formats a type with generic information into Java-style type string.
   *
   * <p>This method combines a base type with its generic parameters to create
   * a complete Java-style type representation.</p>
   *
   * @param type Base type name
   * @param genericType Generic type information with type parameters
   * @return Formatted Java-style type string
   */
  public static String getType(String type, String genericType) {
    StringBuilder sbGenerics = new StringBuilder();

    // Process generic type parameters
    if (genericType != null) {
      final String genericSeparators = "<,>";
      // Separators come back as tokens; type "java.util.Map" with
      // "java.lang.String,java.util.List<java.lang.Integer>" gives "Map<String, List<Integer>>".
      StringTokenizer st = new StringTokenizer(genericType, genericSeparators, true);

      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        if (genericSeparators.contains(token)) {
          // Preserve separators and add spacing after commas
          sbGenerics.append(token);
          if (token.equals(",")) sbGenerics.append(" ");
        } else {
          // Clean up type names in generic parameters
          sbGenerics.append(getClassFromPackage(token));
        }
      }
    }

    StringBuilder sbType = new StringBuilder();
    if (type != null) {
      // Add main type with generic parameters
      sbType.append(getClassFromPackage(type));
      // An empty generic part adds no "<>".
      if (!sbGenerics.isEmpty()) {
        sbType.append("<").append(sbGenerics).append(">");
      }
    } else {
      // Only generic parameters available
      sbType.append(sbGenerics);
    }

    return sbType.toString();
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private SignatureUtil() {
    // Throwing here also blocks instantiation through reflection.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
