/*
 * Builds the source text of a MockMvc request statement for one tested path of a Spring controller
 * method. It joins the class-level and method-level mapping values into a URL and replaces path
 * variable placeholders with recorded argument values. It then chains the request body, query
 * parameters, a servlet request customizer, the content type and the accept header onto a
 * `this.mockMvc.perform` call. Helper statements, such as JSON-serialized strings, are appended to
 * the path's statement list, so they sit ahead of the returned statement. Imports that the
 * generated code needs are registered on the test output data as each fragment is built.
 */
package ai.ixnevio.core.generator.handlers.mvc;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStateData;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.util.SpringMappingAnnotation;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.SpecialTypeChecks;
import ai.ixnevio.core.generator.util.StatementCommentHelper;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.generator.util.ValueCodeGenerator;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.util.Strings;

public class MockMvcStatementGenerator {
    /**
     * Annotation attribute key read for mapping paths, path variable names and request parameter
     * names.
     */
    public static final String VALUE_KEY = "value";
    private static final String CONSUMES_KEY = "consumes";
    private static final String PRODUCES_KEY = "produces";
    /**
     * Passed to every helper this class creates (import manager, value generators, mock formatter,
     * class name extractor).
     */
    protected final ClassLoader classLoader;

    public MockMvcStatementGenerator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }


    /**
     * Assembles the perform statement in a fixed order: URL, body, query parameters, customizer,
     * accept. The body and query parameter builders may add helper statements to the path output
     * data as a side effect. The result is marked successful only when no exception was recorded
     * for the path.
     */
    public ObjectCreationStatement generateResultActions(String resultActionsName,
                                                         TestGenerationData testGenerationData,
                                                         TestOutputData testOutputData,
                                                         MethodLevelGenerationData methodLevelGenerationData,
                                                         PathLevelDataForHandlers pathLevelDataForHandlers,
                                                         PathInputParameters pathInputParameters) {
        var importManager = new ImportManager(classLoader);
        var statementHelper = new StatementCommentHelper(classLoader);

        // Path variables are replaced only after class and method mappings are joined, because a
        // placeholder may come from either part.
        var url = this.replacePathVariables(this.buildUrlPath(methodLevelGenerationData.getMethod().getInfo(), testGenerationData.getClassLevelGenerationData().getClassModel()),
                methodLevelGenerationData.getMethod().getInfo(), pathLevelDataForHandlers.getMethodInputs(), testOutputData);
        // The empty string is the default returned when the method has no request body parameter,
        // so no `.content(...)` call is emitted.
        var requestBodyStatement = buildRequestBodyContent(methodLevelGenerationData, pathLevelDataForHandlers,
                "", testOutputData, pathLevelDataForHandlers.getPathOutputData());
        // The empty string is the only prefix passed, so the fragment holds just the `.param(...)`
        // calls built from the method's request parameters.
        var requestParamsStatement =
                buildRequestParams(methodLevelGenerationData, pathLevelDataForHandlers, testOutputData, pathLevelDataForHandlers.getPathOutputData(), "");

        var requestCustomizerStatement = buildRequestCustomizer(testOutputData, pathLevelDataForHandlers.getPathOutputData(), pathInputParameters);
        String acceptComponent = buildAcceptCall(pathInputParameters);

        importManager.addTypeIfNeeded("org.springframework.http.MediaType", testOutputData);

        var isResultActionsSuccess = pathLevelDataForHandlers.getResultException() == null;

        importManager.addTypeIfNeeded("org.springframework.test.web.servlet.ResultActions", testOutputData);
        var comment = (this.acceptsJsonOnly(methodLevelGenerationData.getMethod().getInfo(), testGenerationData.getClassLevelGenerationData().getClassModel()) ? "" :
                ToDoComment.addToDoComment(ToDoComment.ONLY_JSON_SUPPORT_TODO_COMMENT, null)).concat(statementHelper.buildActComment(methodLevelGenerationData,
                pathLevelDataForHandlers.getPathOutputData()));

        // The accept fragment goes last because it carries the closing parentheses and semicolon
        // of the whole call.
        return new ObjectCreationStatement(ObjectCallStateData.create("ResultActions", "resultActions", "this.mockMvc",
                "perform", isResultActionsSuccess, resultActionsName, url, requestBodyStatement,
                requestCustomizerStatement + requestParamsStatement + this.contentTypeJson() + acceptComponent), comment);
    }

    /**
     * Protected and called through `this`, so a subclass can supply a different content type
     * fragment.
     */
    protected String contentTypeJson() {
        return ".contentType(MediaType.APPLICATION_JSON)";
    }

    /**
     * Looks for the first input parameter whose exercised method is named `contentType`, then for
     * the first argument of that call typed as Spring's MediaType. When that argument was a static
     * field such as `MediaType.APPLICATION_XML`, the result is
     * `.accept(MediaType.APPLICATION_XML));`. Every other case falls back to JSON.
     */
    private String buildAcceptCall(PathInputParameters pathInputParameters) {
        // used when no custom content type is exercised
        String defaultCall = ".accept(MediaType.APPLICATION_JSON));";
        InputParameter acceptParam =
                pathInputParameters.getInputParameters()
                        .stream().filter(v -> v.getMethodExercised() != null && v.getMethodExercised().getName().equals("contentType"))
                        .toList().stream().findFirst().orElse(null);
        if (acceptParam == null) {
            return defaultCall;
        }
        ParameterExercised mediatype =
                acceptParam.getMethodExercised().getParameters()
                        .stream().filter(v -> {
                            if ("org.springframework.http.MediaType".equals(v.getValue().getValueType())) {
                                return true;
                            }
                            return false;
                        }).findFirst().orElse(null);
        if (mediatype == null) {
            return defaultCall;
        }
        // Only a static field reference yields a field name to copy. A MediaType built any other
        // way keeps the JSON default.
        if (mediatype.getValue().getContent() instanceof StaticFieldReturnContent content) {
            return ".accept(MediaType." + content.getFieldName() + "));";
        }
        return defaultCall;
    }

    /**
     * Class-level produces and consumes serve as defaults, and the method-level mapping overrides
     * each key separately, only when it sets that key. A missing condition counts as JSON. For
     * example, a class with produces "application/xml" and a method without produces returns
     * false.
     */
    private boolean acceptsJsonOnly(MethodCallInfo methodCallInfo, ClassModel controllerClass) {
        Annotation curAnno = methodCallInfo.getMethodAnnotations()
                .stream().filter(a -> SpringMappingAnnotation.isSpringMappingAnnotation(a)).findFirst().orElse(null);
        Annotation curAnnoShared = controllerClass.getAnnotations()
                .stream().filter(a -> SpringMappingAnnotation.isSpringMappingAnnotation(a)).findFirst().orElse(null);
        String producesCondition = null, consumesCondition = null;
        if (curAnnoShared != null) {
            producesCondition = curAnnoShared.getValues().get(PRODUCES_KEY);
            consumesCondition = curAnnoShared.getValues().get(CONSUMES_KEY);
        }
        // The method annotation is applied second so that its values win over the class-level
        // ones.
        if (curAnno != null) {
            producesCondition = curAnno.getValues().get(PRODUCES_KEY) == null ? producesCondition :
                    curAnno.getValues().get(PRODUCES_KEY);
            consumesCondition = curAnno.getValues().get(CONSUMES_KEY) == null ? consumesCondition :
                    curAnno.getValues().get(CONSUMES_KEY);
        }
        // A substring test, so a condition listing several media types passes as long as one of
        // them is application/json.
        if ((producesCondition == null || producesCondition.contains("application/json"))
                && (consumesCondition == null || consumesCondition.contains("application/json"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Emits `.with(request -> { request.setX(value); ... return request;})` when any valid input
     * parameter is a servlet request mock. Otherwise it emits nothing. Each recorded getter
     * becomes a setter call whose argument is the value the getter returned, e.g. `getRemoteAddr`
     * yields `request.setRemoteAddr(...)`.
     */
    private String buildRequestCustomizer(TestOutputData testOutputData, PathOutputData pathOutputData,
                                          PathInputParameters pathInputParameters) {
        MockStatementGenerator mockStatementGenerator = new MockStatementGenerator(this.classLoader);
        // Checked first so that no lambda is emitted at all when no servlet request mock was
        // exercised.
        boolean existsRequestMockParam =
                pathInputParameters.getValidInputParameters()
                        .stream()
                        .filter(ip -> SpecialTypeChecks.isServletRequestMock(ip))
                        .findAny().isPresent();
        if (!existsRequestMockParam) {
            return "";
        }
        StringBuilder requestCustomizerBuilder = new StringBuilder(".with(request -> {");
        // Keeps one setter per exercised method name. When the same getter was recorded more than
        // once, only the first occurrence is used.
        Set<String> methodAddedParamsToCustomizer = new HashSet<>();
        for (var ip : pathInputParameters.getValidInputParameters()) {
            // Only LOCAL_VARIABLE mocks add setters. Other servlet request mocks still open the
            // lambda, which then holds only `return request;`.
            if (SpecialTypeChecks.isServletRequestMock(ip)
                    && ip.getType().equals(InputParameterType.LOCAL_VARIABLE)
                    && !methodAddedParamsToCustomizer.contains(ip.getMethodExercised().getName())) {
                requestCustomizerBuilder.append("request.");
                requestCustomizerBuilder.append(ip.getMethodExercised().getName().replace("get", "set"));
                // The getter's recorded return value becomes the setter's argument, formatted as
                // Java source by the mock statement generator.
                var constructorValue = mockStatementGenerator.formatParameterValue(ip,
                        ip.getMethodExercised().getReturnValue(),
                        pathOutputData, testOutputData);
                requestCustomizerBuilder.append("(").append(constructorValue).append(");");
                methodAddedParamsToCustomizer.add(ip.getMethodExercised().getName());
            }
        }
        requestCustomizerBuilder.append("return request;})");
        return requestCustomizerBuilder.toString();
    }

    /**
     * Finds the parameter annotated as request body and matches it by name against the recorded
     * method inputs. It uses an existing generated variable with the same value UUID, or else
     * generates the value inline. The value is serialized through a `contentStr` helper statement,
     * and the method returns `.content(contentStr)`. With no annotated parameter or no matching
     * input, the passed-in default is returned unchanged.
     */
    private String buildRequestBodyContent(MethodLevelGenerationData methodLevelGenerationData,
                                           PathLevelDataForHandlers pathLevelDataForHandlers,
                                           String requestBodyContent,
                                           TestOutputData testOutputData,
                                           PathOutputData pathOutputData) {
        var valueCodeGenerator = new ValueCodeGenerator(this.classLoader);
        var importManager = new ImportManager(this.classLoader);
        var requestBodyParameterName = this.findRequestBodyName(methodLevelGenerationData.getMethod().getInfo());
        if (requestBodyParameterName != null) {
            var requestBodyParameter = pathLevelDataForHandlers.getMethodInputs()
                    .stream().filter(v -> requestBodyParameterName.equals(v.getName()))
                    .findFirst().orElse(null);
            if (requestBodyParameter != null) {
                String requestBodyValue;
                // Reusing a variable already declared for this value avoids creating the same
                // object twice in the test.
                var paramVariable = GeneratorVariables.findByUuid(pathOutputData,
                        requestBodyParameter.getValue().getUuid());
                if (paramVariable != null) {
                    requestBodyValue = paramVariable.getReferenceName();
                } else {
                    requestBodyValue = valueCodeGenerator.generateValueOrVariable(requestBodyParameter.getValue(),
                            false,
                            testOutputData, pathOutputData);
                }
                importManager.addTypeIfNeeded(ObjectMapper.class.getCanonicalName(), testOutputData);
                var requestBodyStringStatement = new ObjectCreationStatement(
                        ObjectCallStateData.create("String",
                                "contentStr", "new ObjectMapper()",
                                "writeValueAsString", requestBodyValue));
                // The helper variable name is fixed as `contentStr`, and the returned fragment
                // refers to it by that name.
                pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(requestBodyStringStatement);
                requestBodyContent = ".content(contentStr)";
            }
        }
        return requestBodyContent;
    }

    /**
     * Any queryParams strings are copied first as a prefix, then one `.param(name, value)` call is
     * appended for each request parameter found in the recorded inputs. Scalar and enum values are
     * inlined with `String.valueOf`. Collections and arrays are joined with commas into a
     * `<name>ContentStr` helper statement, and any other type is serialized to JSON into that
     * helper. For example, a list parameter `ids` mapped to query name "id" yields
     * `.param("id",idsContentStr)`.
     */
    protected String buildRequestParams(MethodLevelGenerationData methodLevelGenerationData,
                                        PathLevelDataForHandlers pathLevelDataForHandlers,
                                        TestOutputData testOutputData,
                                        PathOutputData pathOutputData,
                                        String... queryParams) {
        var valueCodeGenerator = new ValueCodeGenerator(this.classLoader);
        var importManager = new ImportManager(this.classLoader);
        var callLambda = new StringBuilder();
        for (var query : queryParams) {
            callLambda.append(query);
        }
        var requestParams = this.findRequestParamNames(methodLevelGenerationData.getMethod().getInfo());
        // Iteration follows HashMap order, so the order of the `.param` calls is not tied to the
        // parameter order of the method.
        requestParams.forEach((inputParamName, queryParamName) -> {
            var requestParameter = pathLevelDataForHandlers.getMethodInputs()
                    .stream().filter(v -> inputParamName.equals(v.getName()))
                    .findFirst().orElse(null);
            if (requestParameter != null) {
                String requestParamValue;
                // As with the body, an existing variable with the same value UUID is referenced
                // instead of regenerating the value.
                var paramVariable = GeneratorVariables.findByUuid(pathOutputData, requestParameter.getValue().getUuid());
                if (paramVariable != null) {
                    requestParamValue = paramVariable.getReferenceName();
                } else {
                    requestParamValue = valueCodeGenerator.generateValueOrVariable(requestParameter.getValue(), false,
                            testOutputData, pathOutputData);
                }
                // The recorded value's kind decides between inline conversion and a helper
                // statement. Helper names derive from the Java parameter name, while the query key
                // is the mapped request parameter name.
                switch (requestParameter.getValue().getIxnevioType()) {
                    case ENUM, BASIC:
                        callLambda.append(".param(")
                                .append("\"").append(queryParamName).append("\", String.valueOf")
                                .append("(").append(requestParamValue).append("))");;
                        break;
                    case COLLECTION:
                        importManager.addTypeIfNeeded(Collectors.class.getCanonicalName(), testOutputData);
                        var collectionStatement = new ObjectCreationStatement(
                                ObjectCallStateData.create("String",
                                        requestParameter.getName() + "ContentStr",
                                        Strings.concat(requestParamValue, ".stream().map(String::valueOf)"),
                                        "collect",
                                        "Collectors.joining(\",\")"
                                ));
                        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(collectionStatement);
                        callLambda.append(".param(")
                                .append("\"").append(queryParamName).append("\",").append(requestParameter.getName()).append("ContentStr")
                                .append(")");
                        break;
                    case ARRAY:
                        importManager.addTypeIfNeeded(Collectors.class.getCanonicalName(), testOutputData);
                        importManager.addTypeIfNeeded(Arrays.class.getCanonicalName(), testOutputData);
                        var arrayStatement = new ObjectCreationStatement(ObjectCallStateData.create("String",
                                requestParameter.getName() + "ContentStr",
                                Strings.concat("Arrays.stream(", requestParamValue, ").map(String::valueOf)"),
                                "collect",
                                "Collectors.joining(\",\")"));
                        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(arrayStatement);
                        callLambda.append(".param(")
                                .append("\"").append(queryParamName).append("\",").append(requestParameter.getName()).append("ContentStr")
                                .append(")");
                        break;
                    // Values that are neither scalar, enum, collection nor array are sent as their
                    // JSON text.
                    default:
                        importManager.addTypeIfNeeded(ObjectMapper.class.getCanonicalName(), testOutputData);
                        var requestParamString = new ObjectCreationStatement(ObjectCallStateData.create("String", requestParameter.getName() + "ContentStr",
                                "new ObjectMapper()",
                                "writeValueAsString", requestParamValue));
                        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(requestParamString);
                        callLambda.append(".param(")
                                .append("\"").append(queryParamName).append("\",").append(requestParameter.getName()).append("ContentStr")
                                .append(")");
                        break;
                }
            }
        });
        return callLambda.toString();
    }


    /**
     * Returns the name of the first parameter carrying an annotation whose class name contains
     * "RequestBody", or null when none does. The match is on a substring of the full class name.
     */
    private String findRequestBodyName(MethodCallInfo methodCallInfo) {
        for (var param : methodCallInfo.getParameters()) {
            var pathVariableAnno = param.getParameterAnnotations().stream()
                    .filter(a -> a.getFullClassName().contains("RequestBody"))
                    .findFirst().orElse(null);
            if (pathVariableAnno != null) {
                return param.getName();
            }
        }
        return null;
    }


    private Map<String/*param name*/, String/*Request Param value*/> findRequestParamNames(MethodCallInfo methodCallInfo) {
        var requestParamNames = new HashMap<String, String>();
        for (var mParam : methodCallInfo.getParameters()) {
            // multipart file parameters are not sent as request params
            if (!mParam.getValue().getValueType().equals("org.springframework.web.multipart.MultipartFile")) {
                // MultipartFile parameters are excluded even when annotated, so they never become
                // `.param` calls.
                mParam.getParameterAnnotations().stream().filter(a -> a.getFullClassName().contains("RequestParam"))
                        .findFirst().ifPresent(v -> {
                            var valueParamName = v.getValues().containsKey(VALUE_KEY) ? v.getValues().get(VALUE_KEY) : mParam.getName();
                            requestParamNames.put(mParam.getName(), valueParamName);
                        });
            }
        }
        return requestParamNames;
    }

    /**
     * Returns the URL unchanged when it contains no braces. Otherwise, for each parameter
     * annotated as a path variable, it takes the placeholder name from the value attribute or the
     * parameter name. It then finds the input with the same Java name and substitutes its text
     * form. For example, "/users/{id}" with a recorded id of 42 becomes "/users/42". A placeholder
     * with no matching input stays as it is.
     */
    private String replacePathVariables(String baseUrl, MethodCallInfo methodCallInfo,
                                        List<InputParameter> inputParameters,
                                        TestOutputData testOutputData) {
        if (!baseUrl.contains("{") && !baseUrl.contains("}")) {
            return baseUrl;
        }
        var replacedUrl = baseUrl;
        for (var mParam : methodCallInfo.getParameters()) {
            var pathVariableAnno = mParam.getParameterAnnotations().stream()
                    .filter(a -> a.getFullClassName().contains("PathVariable"))
                    .findFirst().orElse(null);
            if (pathVariableAnno != null) {
                var pathVariableValue = pathVariableAnno.getValues().get(VALUE_KEY);
                if (pathVariableValue == null) {
                    pathVariableValue = mParam.getName();
                }
                if (pathVariableValue != null) {
                    var param =
                            inputParameters.stream().filter(v -> mParam.getName().equals(v.getName()))
                                    .findFirst().orElse(null);
                    if (param != null) {
                        // Quotes are stripped so that a string value renders as raw text in the
                        // URL rather than as a Java literal.
                        var tValue = param.getValue().toTextFormat(new TestClassNameExtractor(this.classLoader,
                                testOutputData)).replace("\"", "");
                        replacedUrl = replacedUrl.replace("{" + pathVariableValue + "}", tValue);
                    }
                }
            }
        }
        return replacedUrl;
    }

    /**
     * Concatenates the class mapping and the method mapping, e.g. "/api" and "/users" give
     * "/api/users". When neither has a value, the URL is "/".
     */
    private String buildUrlPath(MethodCallInfo methodCallInfo, ClassModel controllerClass) {
        var classMapping = getMappingValue(controllerClass.getAnnotations());
        var methodMapping = getMappingValue(methodCallInfo.getMethodAnnotations());
        if (methodMapping.isEmpty() && classMapping.isEmpty()) {
            return "/";
        }
        return classMapping + methodMapping;
    }

    /**
     * Reads only the value attribute of the first mapping annotation and removes square brackets,
     * so "[/users]" becomes "/users". An empty string is returned when there is no mapping
     * annotation or it has no value attribute.
     */
    private String getMappingValue(List<Annotation> annotations) {
        var firstMapping =
                annotations.stream().filter(
                        a -> SpringMappingAnnotation.isSpringMappingAnnotation(a)
                ).findFirst().orElse(null);
        if (firstMapping != null) {
            var value = firstMapping.getValues().get(VALUE_KEY);
            if (value != null) {
                return value.replace("[", "").replace("]", "");
            }
        }
        return "";
    }


}
