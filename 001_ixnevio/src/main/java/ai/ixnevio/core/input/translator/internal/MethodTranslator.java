/*
 * Converts between method descriptions and one-line YAML signatures shaped as name(parameters)
 * throws list: return declaration, in both directions. The writing methods register every
 * parameter, return and exception type with the context's imports handler through its add methods,
 * then build each declaration with TypeTranslator and DeclarationTranslator. The reading methods
 * split a signature with regular expressions and resolve the short types back to full names
 * through the handler's get methods. Exercised signatures declare each value by its uuid, while
 * MethodInfo signatures use parameter names and a return named result or result-1.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInfoParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.translator.internal.parts.MethodExercisedParts;
import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;
import ai.ixnevio.core.input.yaml.MethodYAML;

import com.google.inject.Inject;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Singleton
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class MethodTranslator {

  /**
   * Written between the closing parenthesis and the colon of a signature, and removed again by
   * plain replacement when reading, so the surrounding spaces must stay as they are.
   */
  public static final String THROWS_KEYWORD = " throws ";
  /**
   * Appended to "result" when a parameter already has that name, so the return declaration becomes
   * result-1 and does not clash with it.
   */
  public static final String RESULT_ATTRIBUTE_SUFFIX = "-1";

  @Inject
  private TypeTranslator typeTranslator;

  @Inject
  private DeclarationTranslator declarationTranslator;

  /**
   * Create yaml signature
   */

  public String toYAMLSignature(TranslatorContext context, MethodExercised methodExercised) {

    // Rejected explicitly before any getter is called on it.
    if ( methodExercised == null ) {
      throw new IllegalArgumentException("Invalid method exercised");
    }

    String methodName = methodExercised.getName();
    // Parameter values keep their declared order, and each is later declared by its uuid rather
    // than by a name.
    List<Value> parameters = methodExercised.getParameters().stream().map( p -> p.getValue()).toList();
    Value returnValue = methodExercised.getReturnValue();

    String methodParameters = parameters.stream().map( pv -> {
    // Registering the value with the imports handler yields the imported type that the YAML type
    // text is built from.
    ImportedType importedType = context.getImportsHandler().add(pv);
      return this.declarationTranslator.toDeclaration(typeTranslator.toYamlType(importedType), pv.getUuid());
    }).collect(Collectors.joining(", "));

    // The return value goes through the same registration and is declared by its own uuid.
    ImportedType returnImportedType = context.getImportsHandler().add(returnValue);
    String returnType = declarationTranslator.toDeclaration(typeTranslator.toYamlType(returnImportedType), returnValue.getUuid());

    String throwsExceptions = getThrowsExceptionsStr(context, methodExercised.getThrowsExceptions());
    // The throws part is empty when there are no exceptions, which gives name(params): return
    // declaration.
    return String.format("%s(%s)%s: %s", methodName, methodParameters, throwsExceptions, returnType);
  }

  /**
   * Gives an empty string for an empty list; otherwise " throws " followed by the names the
   * handler returns, joined by a bare comma so that reading can split them without trimming.
   */
  private static String getThrowsExceptionsStr(TranslatorContext context, List<String> throwsExceptionsList) {
    String throwsExceptions = StringUtils.EMPTY;
    if ( ! throwsExceptionsList.isEmpty() ) {
      String exceptionsStr = throwsExceptionsList.stream().map( ce -> context.getImportsHandler().add(ce)).collect(Collectors.joining(","));
      throwsExceptions = String.format("%s%s", THROWS_KEYWORD, exceptionsStr);
    }
    return throwsExceptions;
  }

  /**
   * Here the methodInfo is translated to yaml signature
   */
  public PairSignatureResultName toYAMLSignature(
      TranslatorContext context, MethodInfo method) {

    // Each parameter's name is paired with its raw and generic type, and the name later becomes
    // the declared name.
    List<Pair<String,ExtractedType>> parameterNameType = method.getParameters().stream().map( p ->
      Pair.of(p.getName(), new ExtractedType(p.getType(), p.getGenericType()))
    ).toList();

    String methodName = method.getName();

    String methodParameters = parameterNameType.stream().map( entry -> {
      String parameterName = entry.getKey();
      String parameterSimpleType = context.getImportsHandler().add(entry.getValue().getType());
      // The generic type is registered separately, and its comma-separated parts are respaced by
      // processGenericType.
      String parameterGenericSimpleType = processGenericType(context.getImportsHandler().addGenericType(entry.getValue().getGenericType()));
      return this.declarationTranslator.toDeclaration(typeTranslator.toYamlType(parameterSimpleType, parameterGenericSimpleType), parameterName);
    }).collect(Collectors.joining(", "));

    String genericReturnType = processGenericType(context.getImportsHandler().addGenericType(method.getGenericReturnType()));
    String returnType = context.getImportsHandler().add(method.getReturnType());
    String throwsExceptions = getThrowsExceptionsStr(context, method.getThrowsExceptions());
    // The return name is chosen only after every parameter name is known, so that it can avoid a
    // clash.
    String resultName = getResultName(parameterNameType);
    return new PairSignatureResultName( String.format("%s(%s)%s: %s", methodName, methodParameters, throwsExceptions,this.declarationTranslator.toDeclaration(typeTranslator.toYamlType(returnType, genericReturnType), resultName)),resultName);
  }

  /**
   * Returns "result" unless a parameter is named exactly "result", in which case it returns
   * "result-1".
   */
  private String getResultName(List<Pair<String, ExtractedType>> parameterNameType) {
    String resultName = "result";
    if (parameterNameType.stream().anyMatch(p -> "result".equals(p.getKey()))) {
      return resultName + RESULT_ATTRIBUTE_SUFFIX;
    }
    return resultName;
  }

  /**
   * Splits on commas and rejoins with ", ", so "String,Integer" becomes "String, Integer"; null
   * passes through unchanged.
   */
  private String processGenericType(String genericType) {
    if ( genericType != null ) {
      return String.join(", ", genericType.split(","));
    }
    return null;
  }

  /**
   * Here the yaml signature is translated to methodInfo
   */
  public PairMethodInfoResultName toMethodInfo(TranslatorContext context, MethodYAML methodYAML) {
    String yamlSignature = methodYAML.getTargetMethod();
    // Group 1 is the method name, group 2 is everything inside the parentheses, group 3 is the
    // text before the colon (the throws clause), and group 4 is the return type, which may not
    // contain "result" and must be followed by "result" or "result-1". For example, "add(int a,
    // int b) throws IOException: int result" gives add, "int a, int b", " throws IOException" and
    // "int". A null matcher counts as no match.
    Matcher matcher = TranslatorRegex.extract(yamlSignature, "^(\\w+)\\(([^)]*)\\)([^:]*):\\s+((?:(?!result).)*)\\s+result(-1)?$");
    if (matcher != null ) {
      String methodName = matcher.group(1);
      List<MethodInfoParameter> parameters = convertTypesToParameterInfo(context,  matcher.group(2));

      String returnType = matcher.group(4);
      // Splits the return type into its raw and generic parts, and each part is resolved to a full
      // name separately.
      ExtractedType extractedReturnType = this.typeTranslator.extractType(returnType);
      String fullReturnType = context.getImportsHandler().get(extractedReturnType.getType());
      String fullGenericReturnType = context.getImportsHandler().getGenericType(extractedReturnType.getGenericType());
      List<String> throwsExceptions = getThrowsExceptionsFromStr(context, matcher.group(3));
      String resultName = getResultName(yamlSignature);
      return new PairMethodInfoResultName( new MethodInfo(methodName, methodYAML.getSourceCodeSignature(), fullReturnType, fullGenericReturnType, throwsExceptions, parameters, null ), resultName);
    }
    throw new IllegalArgumentException("Could not create methodInfo from " + yamlSignature);
  }

  /**
   * Only the two endings that the regex above accepts reach this method, so any signature that
   * does not end in "result" ends in "result-1".
   */
  private String getResultName(String yamlSignature) {
    if (yamlSignature.endsWith("result") ) {
      return "result";
    }
    return "result" + RESULT_ATTRIBUTE_SUFFIX;
  }

  /**
   * Translates given yaml signature into MethodExercised objects using context imports handler
   */
  public List<MethodExercised> toMethodExercised(TranslatorContext context, List<String> yamlSignatures) {
    // Each signature is split by extractPartsOfYamlSignature; a signature that does not match
    // becomes null and is filtered out, so the result can be shorter than the input.
    return yamlSignatures.stream().map(signature -> {
      MethodExercisedParts parts = extractPartsOfYamlSignature(signature);
      CachedValueTranslator valueTranslator = context.getValueTranslator();

      if ( parts != null ) {
        String methodName = parts.methodName();
        List<MethodParameterExercised> parameters = convertTypesToMethodParameterExercised(context, parts.parameters());
        ExtractedDeclaration extractedDeclaration = this.declarationTranslator.extractDeclaration(parts.result());
        ExtractedType type = extractedDeclaration.getExtractedType();
        // The return value is created through the context's value translator from the resolved
        // full type, the generic type and the uuid of the return declaration.
        Value returnValue = valueTranslator.createValueWithCache(context.getImportsHandler().get(type.getType()), context.getImportsHandler().getGenericType(type.getGenericType()), extractedDeclaration.getUuid());

        List<String> throwsExceptions = getThrowsExceptionsFromStr(context, parts.exceptionsFromThrows());
        // todo handle errors if the declaration is invalid

        return new MethodExercised(methodName, parameters,throwsExceptions, returnValue);
      }
      return null;
    }).filter(Objects::nonNull).toList();
  }

  /**
   * A blank or null clause gives an immutable empty list. Otherwise " throws " is removed and the
   * rest is split on commas without trimming, so each name must match a short name the handler
   * knows, as written by getThrowsExceptionsStr.
   */
  List<String> getThrowsExceptionsFromStr(TranslatorContext context, String exceptionsFromThrows) {
    List<String> throwsExceptions = List.of();
    if ( StringUtils.isNotBlank(exceptionsFromThrows)) {
      exceptionsFromThrows = exceptionsFromThrows.replace(THROWS_KEYWORD, "");
      String[] split = exceptionsFromThrows.split(",");
      throwsExceptions = Arrays.stream(split).map( ex ->{
        return context.getImportsHandler().get(ex);
      }).toList();
    }
    return throwsExceptions;
  }

  /**
   * Translate yaml signature into the uuid,type pairs of the parameters followed by the return value
   */
  public List<UuidTypePair> toUuidTypePair(TranslatorContext context, String yamlSignature) {
    // The returned list holds the parameters in order with the return declaration last; a
    // signature that does not match gives an empty list.
    MethodExercisedParts parts = extractPartsOfYamlSignature(yamlSignature);
    if ( parts != null ) {
      List<ExtractedDeclaration> parameters = this.declarationTranslator.extractDeclarations(parts.parameters());
      // include return
      ExtractedDeclaration result = this.declarationTranslator.extractDeclaration(parts.result());
      List<ExtractedDeclaration> allDeclarations = new ArrayList<>(parameters);
      allDeclarations.add(result);

      return allDeclarations.stream().map(d -> {
        String fullType = context.getImportsHandler().get(d.getExtractedType().getType());
        String fullGenericType = context.getImportsHandler().getGenericType(d.getExtractedType().getGenericType());
        return new UuidTypePair(d.getUuid(), fullType, fullGenericType);
      }).toList();
    }

    return Collections.emptyList();
  }

  private MethodExercisedParts extractPartsOfYamlSignature(String yamlSignature) {
    // Looser than the regex in toMethodInfo: group 4 takes the whole return declaration after the
    // colon and whitespace, whatever its name, so uuids are accepted. The pattern is compiled on
    // every call.
    String signatureRegex = "^(\\w+)\\(([^)]*)\\)([^:]*):\\s+(.*)$";
    Pattern pattern = Pattern.compile(signatureRegex);
    Matcher matcher = pattern.matcher(yamlSignature);
    if (matcher.matches()) {
      String methodName = matcher.group(1);
      String parameters = matcher.group(2);
      String result = matcher.group(4);
      String exceptionsFromThrows = matcher.group(3);
      return new MethodExercisedParts(methodName, parameters, result, exceptionsFromThrows);
    }
    return null;
  }

  private List<MethodInfoParameter> convertTypesToParameterInfo(TranslatorContext context, String types) {
    // A blank parameter string gives an empty list without calling extractDeclarations.
    if (types.isBlank()) {
      return Collections.emptyList();
    }
    List<ExtractedDeclaration> parameters = this.declarationTranslator.extractDeclarations(types);
    return parameters.stream().map(p -> {
      String fullType = context.getImportsHandler().get(p.getExtractedType().getType());
      String genericFullType = context.getImportsHandler().getGenericType(p.getExtractedType().getGenericType());
      // The declared name, read through getUuid, becomes the parameter's name, followed by the
      // full type and the full generic type.
      return new MethodInfoParameter(p.getUuid(), fullType, genericFullType);
    }).toList();
  }

  private List<MethodParameterExercised> convertTypesToMethodParameterExercised(TranslatorContext context, String types) {
    // Blank input gives an empty list, as in convertTypesToParameterInfo.
    if ( types.isBlank() ) {
      return Collections.emptyList();
    }
    List<ExtractedDeclaration> parameters = this.declarationTranslator.extractDeclarations(types);
    CachedValueTranslator valueTranslator = context.getValueTranslator();
    return parameters.stream().map( p -> {
      String fullType = context.getImportsHandler().get(p.getExtractedType().getType());
      String genericFullType = context.getImportsHandler().getGenericType(p.getExtractedType().getGenericType());
      // Each parameter value is built through the context's value translator from its full types
      // and declared uuid.
      Value value = valueTranslator.createValueWithCache(fullType, genericFullType, p.getUuid());
      return new MethodParameterExercised(value);
    }).toList();
  }
}
