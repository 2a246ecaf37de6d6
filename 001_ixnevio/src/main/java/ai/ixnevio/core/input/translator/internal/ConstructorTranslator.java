/*
 * Translates how a class under test is constructed, in both directions between an input-parameter
 * model and a one-line YAML signature. The signature takes the form "NEW Type(params)" for a
 * constructor or "EVAL Owner.method(params)" for a static factory, optionally followed by " throws
 * " and comma-separated exception types. Writing goes through toConstructorYamlSignature. Reading
 * first splits the text with getParts, then rebuilds a model method signature, the constructor
 * InputParameter, the parameter declarations or the exception list. Type names pass through the
 * context's imports handler in both directions, and parameter lists go through
 * ParameterExercisedTranslator and DeclarationTranslator.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableWithFieldsCreator;
import ai.ixnevio.core.input.translator.internal.regex.ConstructorRegexParts;
import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.deserializer.VariableYAMLWithFieldsDeserializerHandler;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Singleton
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class ConstructorTranslator {

    @Inject
    private ParameterExercisedTranslator parameterExercisedTranslator;

    @Inject
    private DeclarationTranslator declarationTranslator;

    @Inject
    private TypeTranslator typeTranslator;

    /**
     * Groups are the class name with any generic part, the raw parameter text, and the rest of the
     * line. Example: "NEW Foo(int a) throws IOException" gives "Foo", "int a" and " throws
     * IOException".
     */
    private static final String REGEX_CONSTRUCTOR_NEW = "NEW\\s([^(]*)\\(([^)]*)\\)(.*)";
    /**
     * Groups are the owner up to the first dot, the method name, the raw parameters and the
     * trailing text, which holds any throws clause.
     */
    private static final String REGEX_CONSTRUCTOR_STATIC = "EVAL\\s([^.]*).([^(]*)\\(([^)]*)\\)(.*)";

    /**
     * @return serialized constructor, e.g. NEW ArrayList(int, int) NEW Test(List<String>) EVAL Util.init(Object)
     */
    public String toConstructorYamlSignature(TranslatorContext context, InputParameter constructorInputParameter, List<String> constructorExceptions) {
        Value value = constructorInputParameter.getValue();

        String firstKeyword;
        String methodName;
        List<ParameterExercised> parameters;
        // For NEW the written name comes from the context class, not from the content, with any
        // generic value type registered in the imports handler and appended by typeTranslator.
        if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
            parameters = newInstanceContent.getParameters();
            firstKeyword = "NEW";
            methodName = ClassUtil.extractClassName(context.getClassName());
            if (StringUtils.isNotEmpty(value.getGenericValueType())) {
                String yamlGenericType = context.getImportsHandler().addGenericType(value.getGenericValueType());
                methodName = typeTranslator.toYamlType(methodName, yamlGenericType);
            }
        } else if (value.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
            parameters = staticMethodReturnContent.getParameters();
            firstKeyword = "EVAL";
            methodName = ClassUtil.extractClassName(staticMethodReturnContent.getTarget()) + "." + staticMethodReturnContent.getMethod();
        } else {
            // Content of any other kind yields null, so callers must cope with having no
            // signature.
            return null;
        }
        String constructorParameters = parameterExercisedTranslator.convertParameterExercisedToTypes(context, parameters);
        // Each exception type is written as the name returned by the imports handler's add, joined
        // by commas with no spaces, e.g. "NEW Foo(int) throws E1,E2".
        if (constructorExceptions != null && !constructorExceptions.isEmpty()) {
            String constructorExceptionsStr = constructorExceptions.stream().map(ce -> context.getImportsHandler().add(ce)).collect(
              Collectors.joining(","));
            return String.format("%s %s(%s)%s%s", firstKeyword, methodName, constructorParameters, " throws ", constructorExceptionsStr);
        } else {
            return String.format("%s %s(%s)", firstKeyword, methodName, constructorParameters);
        }
    }

    /**
     * The NEW pattern is tried first. Only static matches fill the method-name slot, and later
     * code relies on that slot being null to recognise the NEW form.
     */
    ConstructorRegexParts getParts(String signature) {
        Matcher matcher = TranslatorRegex.extract(signature, REGEX_CONSTRUCTOR_NEW);
        if (matcher != null) {
            return new ConstructorRegexParts(matcher.group(1), matcher.group(2), null, matcher.group(3));
        }
        matcher = TranslatorRegex.extract(signature, REGEX_CONSTRUCTOR_STATIC);
        if (matcher != null) {
            return new ConstructorRegexParts(matcher.group(1), matcher.group(3), matcher.group(2), matcher.group(4));
        }
        return null;
    }

    /**
     * Turns a YAML constructor signature into the model form: "NEW Foo(...)" becomes "<init>(...) : void",
     * "EVAL Foo.create(...)" becomes "create(...) : " followed by the full class name. Any throws clause is dropped.
     */
    public String convertFromConstructorYamlSignatureToModelSignature(TranslatorContext context, String signature) {
        String fullClassName = context.getClassName();
        String className = ClassUtil.extractClassName(fullClassName);
        ConstructorRegexParts parts = getParts(signature);
        if (parts == null) {
            return null;
        }

        List<ExtractedDeclaration> declarations = declarationTranslator.extractDeclarations(parts.getParameters());

        String formattedClassName;
        String replacement;
        String returnType;
        // NEW swaps the "NEW Foo" prefix for "<init>" and returns void. EVAL removes the "EVAL
        // Foo." prefix, built from the context's simple class name, so "EVAL Foo.create(int a)"
        // becomes "create(int a)" with the full class name as return type.
        if (parts.getStaticMethodName() == null) {
            formattedClassName = String.format("%s %s", "NEW", parts.getClassName());
            replacement = "<init>";
            returnType = "void";
        } else {
            formattedClassName = String.format("%s %s.", "EVAL", className);
            replacement = "";
            returnType = fullClassName;
        }
        // removing exceptions
        if (signature.contains(" throws ")) {
            signature = signature.substring(0, signature.indexOf(" throws "));
        }
        return buildSignature(context, signature, declarations, formattedClassName, replacement, returnType, parts);
    }

    String buildSignature(TranslatorContext context, String signature, List<ExtractedDeclaration> declarations,
      String formattedClassName, String replacement, String returnType, ConstructorRegexParts parts) {
        // Without parameters only the prefix is replaced, e.g. "NEW Foo()" becomes "<init>() :
        // void".
        if (declarations.isEmpty()) {
            return signature.replace(formattedClassName, replacement) + " : " + returnType;
        }
        String adjustedTypes = getAdjustedTypesFromDeclaration(context, declarations);
        // The raw parameter text is replaced by the resolved types, so declared names disappear:
        // "(T a,U b)" becomes "(T',U')". String.replace changes every occurrence of that text.
        return signature.replace(formattedClassName, replacement).replace(parts.getParameters(), adjustedTypes) + " : " + returnType;
    }

    /**
     * Each declaration's type is resolved through the imports handler's get and its generic part
     * through getGenericType, then combined by typeTranslator. The results are comma-joined
     * without spaces.
     */
    private String getAdjustedTypesFromDeclaration(TranslatorContext context, List<ExtractedDeclaration> declarations) {
        return declarations.stream().map(d -> {
            String type = context.getImportsHandler().get(d.getExtractedType().getType());
            String genericType = context.getImportsHandler().getGenericType(d.getExtractedType().getGenericType());
            return typeTranslator.toYamlType(type, genericType);
        }).collect(Collectors.joining(","));
    }

    /**
     * Builds the constructor input parameter from a YAML constructor signature and the target's field expressions.
     */
    public InputParameter convertYamlSignatureToConstructorInputParameter(TranslatorContext context, String constructor,
      List<String> targetFields) {
        ConstructorRegexParts parts = getParts(constructor);
        if (parts == null) {
            return null;
        }

        // Target field expressions are parsed into field stubs and then into a name-to-value map,
        // which both content kinds receive.
        List<ParameterExercised> parameters = parameterExercisedTranslator.convertTypesToParameterExercised(context, parts.getParameters());
        List<FieldStubYAML> targetFieldStubYAMLS = targetFields.stream().map(
          VariableYAMLWithFieldsDeserializerHandler::getFieldStubYAMLFromFieldExpressionText).toList();
        Map<String, Value> propertiesMap = VariableWithFieldsCreator.extractFields(context, targetFieldStubYAMLS);

        // A null static method name means the signature used NEW.
        if (parts.getStaticMethodName() == null) {
            return createConstructorWithNewInstanceContent(parts, context, parameters, propertiesMap);
        }
        return createConstructorWithStaticMethodContent(context, parameters, parts, propertiesMap);
    }

    InputParameter createConstructorWithStaticMethodContent(
      TranslatorContext context,
      List<ParameterExercised> parameters,
      ConstructorRegexParts parts,
      Map<String, Value> propertiesMap) {
        StaticMethodReturnContent staticMethodReturnContent = new StaticMethodReturnContent(context.getClassName(),
          parts.getStaticMethodName(), parameters,
          propertiesMap);
        // The value's uuid is fixed to "target", the same name the NEW branch passes.
        Value value = new Value(IxnevioType.OBJECT, staticMethodReturnContent, context.getClassName());
        value.setUuid("target");
        return new InputParameter(InputParameterType.STATIC_FACTORY_METHOD, "constructor", null,
          value, null, null);
    }

    InputParameter createConstructorWithNewInstanceContent(
      ConstructorRegexParts parts,
      TranslatorContext context,
      List<ParameterExercised> parameters,
      Map<String, Value> propertiesMap) {
        // Only the generic part is taken from the class name as written in the signature; the
        // content and the value use the context's class name.
        ExtractedType extractedConstructorType = typeTranslator.extractType(parts.getClassName());
        String fullGenericConstructorType = context.getImportsHandler().getGenericType(extractedConstructorType.getGenericType());
        NewInstanceContent newInstanceContent = new NewInstanceContent(context.getClassName(),
          parameters, propertiesMap);
        Value value = new Value(IxnevioType.OBJECT, newInstanceContent, context.getClassName(), fullGenericConstructorType,
          "target", false);
        return new InputParameter(InputParameterType.CONSTRUCTOR, "constructor", null, value, null, null);
    }

    public List<ExtractedDeclaration> extractParametersDeclaration(String constructor) {
        ConstructorRegexParts parts = getParts(constructor);
        if (parts == null) {
            // An unparseable signature gives an empty list here, whereas the other entry points
            // return null.
            return Collections.emptyList();
        }
        return declarationTranslator.extractDeclarations(parts.getParameters());
    }

    /**
     *
     * @param constructorSignature "NEW NullPointerException() throws ClassNotFoundException"
     * @return the exception types of the throws clause, resolved through the imports handler
     */
    public List<String> convertFromConstructorYamlSignatureToConstructorExceptions(TranslatorContext context, String constructorSignature) {
        ConstructorRegexParts parts = getParts(constructorSignature);
        if (parts == null || StringUtils.isBlank(parts.getExceptionsFromThrows())) {
            return List.of();
        }
        // Example: " throws A,B" gives ["A","B"], each resolved through the imports handler's get.
        // Spaces after commas are not trimmed.
        String exceptionsFromThrows = parts.getExceptionsFromThrows().replace(" throws ", "");
        String[] split = exceptionsFromThrows.split(",");
        return Arrays.stream(split).map(ex -> context.getImportsHandler().get(ex)).toList();
    }

}
