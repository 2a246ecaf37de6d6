/*
 * Builds the MockMvc perform statement for one Spring MVC handler test path, using the handler's
 * class-level and method-level mapping annotations and the inputs recorded for that path. The URL
 * is the class path joined to the method path, with path-variable placeholders filled in. A
 * request-body parameter becomes a content call, and request parameters become param calls. Mocked
 * servlet-request getters become a with block, and a recorded contentType call sets the accept
 * media type. Along the way, imports are added to the test output, and helper String statements
 * (contentStr, xContentStr) are appended to the path-level statements that the returned
 * statement's arguments refer to.
 */
package ai.ixnevio.core.generator.handlers.mvc;

import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebMvcStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.SpringMappingAnnotation;
import ai.ixnevio.core.generator.util.SpringSpecialClassUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;
import ai.ixnevio.core.parser.model.Annotation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.assertj.core.util.Strings;

public class MvcObjectCreationTestStatementProducer {

    /**
     * Annotation attribute key that holds the mapping path, the path-variable name and the
     * request-parameter name.
     */
    public static final String VALUE = "value";
    private static final String CONSUMES = "consumes";
    private static final String PRODUCES = "produces";

    /**
     * Builds the perform call in this order: URL, body, params, servlet-request block, accept. The
     * body and params steps append helper statements and imports as side effects. The result is
     * captured into resultActions only when the path has no expected exception.
     */
    public ObjectCreationTestStatement getObjectCreationTestStatement(String httpMethod, TestGenerationData inputData,
                                                                      TestOutputData outputData,
                                                                      MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers,
                                                                      PathInputParameters pathInputParameters) {
        String url = fillParameters(getUrlFromAnnotation(data.getMethodAnnotations(),
                inputData.getClassLevelGenerationData().getAnnotations()), data.getMethodParameters(),
                pathLevelDataForHandlers.getMethodInputs(), outputData);

        // Stays empty unless a parameter has a RequestBody annotation with a matching recorded
        // input.
        String content = "";

        content = processForPostMapping(data, pathLevelDataForHandlers, content, outputData, pathLevelDataForHandlers.getPathOutputData());

        // The empty string is the vararg seed, so params here start with no prefix.
        String params = processRequestParam(data, pathLevelDataForHandlers, outputData, pathLevelDataForHandlers.getPathOutputData(), "");
        String withHttpServlet = processHttpServletRequest(outputData, pathLevelDataForHandlers.getPathOutputData(), pathInputParameters);
        String acceptString = processMediaTypeFromInputParams(pathInputParameters);
        ImportUtil.addImportStatement("org.springframework.http.MediaType", outputData);
        boolean captureResult = pathLevelDataForHandlers.getResultException() == null;
        ImportUtil.addImportStatement("org.springframework.test.web.servlet.ResultActions", outputData);
        String comment = consumesAndProducesJson(data.getMethodAnnotations(), inputData.getClassLevelGenerationData().getAnnotations()) ? "" : ToDoComment.addToDoComment(ToDoComment.ONLY_JSON_SUPPORT_TODO_COMMENT, null);
        comment = comment.concat(StatementUtil.getActComment(data, pathLevelDataForHandlers.getPathOutputData()));
        // The builder chain is servlet block, then params, then contentType, then accept. The
        // accept text ends with "));", which closes perform and the statement, so it must stay
        // last.
        return new ObjectCreationTestStatement(ObjectCallWebMvcStateData
                .createObjectCallWebMvcStateDataForObjectResultActions("ResultActions", "resultActions", "this.mockMvc",
                        "perform", captureResult, httpMethod, url, content, withHttpServlet + params + getContentTypeString() + acceptString), comment);
    }

    /**
     * Overridable so subclasses can change or drop the content type; it returns text that is
     * appended directly to the perform chain.
     */
    protected String getContentTypeString() {
        return ".contentType(MediaType.APPLICATION_JSON)";
    }

    /**
     * Looks for the first recorded input whose exercised method is named contentType and takes its
     * MediaType argument. If that argument came from a static field such as MediaType.TEXT_PLAIN,
     * the result is ".accept(MediaType.TEXT_PLAIN));". Every other case falls back to
     * APPLICATION_JSON.
     */
    private String processMediaTypeFromInputParams(PathInputParameters pathInputParameters) {
        String defaultValue = ".accept(MediaType.APPLICATION_JSON));";
        InputParameter contentTypeInputParam = pathInputParameters.getInputParameters().stream()
                .filter(ip -> ip.getMethodExercised() != null && ip.getMethodExercised().getName().equals("contentType"))
                .toList().stream().findFirst().orElse(null);
        if (contentTypeInputParam == null) {
            return defaultValue;
        }
        MethodParameterExercised mediaTypeParameter = contentTypeInputParam.getMethodExercised().getParameters()
                .stream().filter(param -> "org.springframework.http.MediaType".equals(param.getValue().getValueType())).
                findFirst().orElse(null);
        if (mediaTypeParameter == null) {
            return defaultValue;
        }
        if (mediaTypeParameter.getValue().getContent() instanceof StaticFieldReturnContent mediaTypeContent) {
            return ".accept(MediaType." + mediaTypeContent.getFieldName() + "));";
        } else {
            return defaultValue;
        }
    }

    /**
     * Method values override class values one attribute at a time. For example, class produces
     * "application/xml" with method produces unset gives false. The check uses contains, so a
     * value such as "application/json;charset=UTF-8" still passes.
     */
    private boolean consumesAndProducesJson(List<Annotation> methodAnnotations,
                                            List<Annotation> classAnnotations) {
        Annotation methodAnnotation = methodAnnotations.stream().filter(SpringMappingAnnotation::isSpringMappingAnnotation).findFirst().
                orElse(null);
        Annotation classAnnotation = classAnnotations.stream().filter(SpringMappingAnnotation::isSpringMappingAnnotation).
                findFirst().orElse(null);
        String producesValue = null;
        String consumesValue = null;
        // Class values are read first so that method values, when present, replace them below.
        if (classAnnotation != null) {
            producesValue = classAnnotation.getValues().get(PRODUCES);
            consumesValue = classAnnotation.getValues().get(CONSUMES);
        }
        if (methodAnnotation != null) {
            producesValue = methodAnnotation.getValues().get(PRODUCES) != null ? methodAnnotation.getValues().get(PRODUCES) : producesValue;
            consumesValue = methodAnnotation.getValues().get(CONSUMES) != null ? methodAnnotation.getValues().get(CONSUMES) : consumesValue;
        }
        return (producesValue == null || producesValue.contains("application/json"))
                && (consumesValue == null || consumesValue.contains("application/json"));
    }

    /**
     * Returns an empty string when no valid input is a mocked servlet request. Otherwise it emits
     * a lambda that calls a setter for each mocked getter and returns the request.
     */
    private String processHttpServletRequest(TestOutputData outputData, PathOutputData pathOutputData, PathInputParameters inputs) {
        if (inputs.getValidInputParameters().stream().noneMatch(SpringSpecialClassUtil::isInputParameterHttpServletRequestMock)) {
            return "";
        }
        var withStatement = new StringBuilder(".with(request -> {");
        Set<String> dedupeMethods = new HashSet<>();
        for (InputParameter ip : inputs.getValidInputParameters()) {
            // Only LOCAL_VARIABLE inputs produce setter calls, yet the lambda wrapper is emitted
            // whenever any mocked-request input exists.
            if (SpringSpecialClassUtil.isInputParameterHttpServletRequestMock(ip) && ip.getType().equals(InputParameterType.LOCAL_VARIABLE)) {
                // When the same getter was recorded more than once, the first recorded value wins
                // and later ones are skipped.
                if (dedupeMethods.contains(ip.getMethodExercised().getName())) {
                    continue;
                }
                withStatement.append("request.");
                // Each "get" in the method name becomes "set", so getHeader becomes
                // request.setHeader(...).
                withStatement.append(ip.getMethodExercised().getName().replace("get", "set"));
                String returnObject = InputParamUtil.getReturnObject(ip, ip.getMethodExercised().getReturnValue(), pathOutputData, outputData);
                withStatement.append("(").append(returnObject).append(");");
                dedupeMethods.add(ip.getMethodExercised().getName());
            }
        }
        withStatement.append("return request;})");
        return withStatement.toString();
    }

    /**
     * Returns the content argument for the perform call. The content string passed in comes back
     * unchanged when there is no RequestBody parameter or no recorded input with its name.
     */
    private String processForPostMapping(MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers, String content, TestOutputData outputData, PathOutputData pathOutputData) {
        String parameterName = getParameterIsRequestBody(data.getMethodParameters());
        if (parameterName != null) {
            InputParameter inputParameter = pathLevelDataForHandlers.getMethodInputs().stream().filter(i -> parameterName.equals(i.getName())).findFirst().orElse(null);
            if (inputParameter != null) {
                String variableName;
                // Reuses an already declared test variable with the same value UUID; otherwise the
                // value is written inline as an expression.
                GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, inputParameter.getValue().getUuid());
                if (variableByUuid != null) {
                    variableName = variableByUuid.getReferenceName();
                } else {
                    variableName = ObjectCreatorUtil.convertValue(inputParameter.getValue(), false, outputData, pathOutputData);
                }
                ImportUtil.addImportStatement(ObjectMapper.class.getCanonicalName(), outputData);
                // Adds a path-level statement of the form String contentStr = new
                // ObjectMapper().writeValueAsString(var). The fixed name contentStr is what the
                // content call below refers to.
                var objectCreationTestStatement = new ObjectCreationTestStatement(ObjectCallWebMvcStateData
                        .createObjectCallWebMvcStateDataForObject("String", "contentStr", "new ObjectMapper()",
                                "writeValueAsString", variableName));
                pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(objectCreationTestStatement);
                content = ".content(contentStr)";
            }
        }
        return content;
    }

    /**
     * The vararg strings are prepended as-is before the generated param calls. Parameters come
     * from a HashMap, so their order in the output is not fixed.
     */
    protected String processRequestParam(MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers, TestOutputData outputData, PathOutputData pathOutputData, String... processedParams) {
        StringBuilder paramEntries = new StringBuilder();
        for (String processedParam : processedParams) {
            paramEntries.append(processedParam);
        }
        Map<String, String> parameterNames = getParameterIsRequestParam(data.getMethodParameters());
        parameterNames.forEach((parameterName, requestParamName) -> {
            // Inputs are matched by Java parameter name. A parameter with no recorded input gets
            // no param call.
            InputParameter inputParameter = pathLevelDataForHandlers.getMethodInputs().stream().filter(i -> parameterName.equals(i.getName())).findFirst().orElse(null);
            if (inputParameter != null) {
                String variableName;
                GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, inputParameter.getValue().getUuid());
                if (variableByUuid != null) {
                    variableName = variableByUuid.getReferenceName();
                } else {
                    variableName = ObjectCreatorUtil.convertValue(inputParameter.getValue(), false, outputData, pathOutputData);
                }
                // Enums and basic values are passed inline through String.valueOf. For example,
                // page gives .param("page", String.valueOf(page)). All other kinds first get a
                // helper String named after the input.
                switch (inputParameter.getValue().getIxnevioType()) {
                    case ENUM, BASIC ->
                            paramEntries.append(".param(\"").append(requestParamName).append("\", String.valueOf(").append(variableName).append("))");
                    // For input idList bound to request param "ids", a helper statement
                    // idListContentStr =
                    // idList.stream().map(String::valueOf).collect(Collectors.joining(",")) is
                    // added, followed by .param("ids",idListContentStr).
                    case COLLECTION -> { //handle collection
                        ImportUtil.addImportStatement(Collectors.class.getCanonicalName(), outputData);
                        var objectCreationTestStatement = new ObjectCreationTestStatement(ObjectCallWebMvcStateData
                                .createObjectCallWebMvcStateDataForObject("String", inputParameter.getName() + "ContentStr",
                                        Strings.concat(variableName, ".stream().map(String::valueOf)"),
                                        "collect", "Collectors.joining(\",\")"));
                        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(objectCreationTestStatement);
                        paramEntries.append(".param(\"").append(requestParamName).append("\",").append(inputParameter.getName()).append("ContentStr)");
                    }
                    // Arrays are joined the same way, reading each element through reflect.Array so
                    // that primitive arrays work too.
                    case ARRAY -> {
                        //handle array
                        ImportUtil.addImportStatement(Collectors.class.getCanonicalName(), outputData);
                        ImportUtil.addImportStatement(IntStream.class.getCanonicalName(), outputData);
                        ImportUtil.addImportStatement(java.lang.reflect.Array.class.getCanonicalName(), outputData);
                        var objectCreationTestStatement = new ObjectCreationTestStatement(ObjectCallWebMvcStateData
                                .createObjectCallWebMvcStateDataForObject("String", inputParameter.getName() + "ContentStr",
                                        Strings.concat("IntStream.range(0, Array.getLength(", variableName, ")).mapToObj(idx -> String.valueOf(Array.get(", variableName, ", idx)))"),
                                        "collect", "Collectors.joining(\",\")"));
                        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(objectCreationTestStatement);
                        paramEntries.append(".param(\"").append(requestParamName).append("\",").append(inputParameter.getName()).append("ContentStr)");
                    }
                    // Any other kind of value is serialized to JSON text with ObjectMapper into
                    // the helper String, and that text is sent as the parameter value.
                    default -> {
                        ImportUtil.addImportStatement(ObjectMapper.class.getCanonicalName(), outputData);
                        var objectCreationTestStatement = new ObjectCreationTestStatement(ObjectCallWebMvcStateData
                                .createObjectCallWebMvcStateDataForObject("String", inputParameter.getName() + "ContentStr",
                                        "new ObjectMapper()", "writeValueAsString", variableName));
                        pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(objectCreationTestStatement);
                        paramEntries.append(".param(\"").append(requestParamName).append("\",").append(inputParameter.getName()).append("ContentStr)");
                    }
                }
            }
        });
        return paramEntries.toString();
    }

    /**
     * Returns the name of the first parameter carrying an annotation whose complete name contains
     * "RequestBody", or null when none does. Because the match is a substring match, any
     * annotation name containing that text qualifies.
     */
    protected String getParameterIsRequestBody(List<MethodParameterMetadata> parameterInfos) {
        for (MethodParameterMetadata parameter : parameterInfos) {
            AnnotationInformation requestBodyAnnotation = parameter.getParameterAnnotations().stream().filter(a -> a.getCompleteName().contains("RequestBody")).findFirst().orElse(null);
            if (requestBodyAnnotation != null) {
                return parameter.getName();
            }
        }
        return null;
    }

    /**
     * Maps each Java parameter name to its request-parameter name. The name comes from the
     * annotation's value attribute when present, otherwise from the parameter name. MultipartFile
     * parameters are left out even when they carry RequestParam.
     */
    protected Map<String, String> getParameterIsRequestParam(List<MethodParameterMetadata> parameterInfos) {
        Map<String, String> params = new HashMap<>();
        for (MethodParameterMetadata parameter : parameterInfos) {
            if (!parameter.getType().equals("org.springframework.web.multipart.MultipartFile")) {
                AnnotationInformation requestParamAnnotation = parameter.getParameterAnnotations().stream().filter(a -> a.getCompleteName().contains("RequestParam")).findFirst().orElse(null);
                if (requestParamAnnotation != null) {
                    params.put(parameter.getName(), requestParamAnnotation.getValues().containsKey(VALUE) ? requestParamAnnotation.getValues().get(VALUE) : parameter.getName());
                }
            }
        }
        return params;
    }

    /**
     * Returns the URL unchanged when it contains neither brace.
     */
    protected String fillParameters(String urlFromAnnotation, List<MethodParameterMetadata> parameterInfos, List<InputParameter> inputs, TestOutputData outputData) {
        if (!urlFromAnnotation.contains("{") && !urlFromAnnotation.contains("}")) { //not path params
            return urlFromAnnotation;
        }
        String newUrl = urlFromAnnotation;
        // Each PathVariable parameter replaces its placeholder with the text form of the matching
        // recorded input, with all double quotes removed. For example, "/users/{id}" with input
        // text "\"42\"" becomes "/users/42". Placeholders without a matching input or text value
        // are left as they are.
        for (MethodParameterMetadata parameter : parameterInfos) {
            AnnotationInformation pathVariable = parameter.getParameterAnnotations().stream().filter(a -> a.getCompleteName().contains("PathVariable")).findFirst().orElse(null);
            if (pathVariable != null) {
                // The placeholder name comes from the annotation's value attribute, falling back
                // to the Java parameter name.
                String pathVariableValue = pathVariable.getValues().get(VALUE);
                if (pathVariableValue == null) {
                    pathVariableValue = parameter.getName();
                }
                if (pathVariableValue != null) {
                    InputParameter inputParameter = inputs.stream().filter(i -> parameter.getName().equals(i.getName())).findFirst().orElse(null);
                    if (inputParameter != null) {
                        String textInputValue = inputParameter.getValue().toTextFormat(new TestGeneratorClassNameExtractor(outputData));
                        if (textInputValue != null) {
                            String valueToReplace = textInputValue.replace("\"", "");
                            newUrl = newUrl.replace("{" + pathVariableValue + "}", valueToReplace);
                        }
                    }
                }
            }

        }
        return newUrl;
    }

    /**
     * Joins the class path and the method path directly, so class "/api" and method "/users" give
     * "/api/users". The result falls back to "/" only when both are empty.
     */
    protected String getUrlFromAnnotation(List<Annotation> methodAnnotations, List<Annotation> annotations) {
        String urlFromMethod = getUrlFromAnnotation(methodAnnotations);
        String urlFromClass = getUrlFromAnnotation(annotations);
        if (urlFromMethod.isEmpty() && urlFromClass.isEmpty()) {
            return "/";
        }
        return urlFromClass + urlFromMethod;
    }

    /**
     * Takes the value of the first Spring mapping annotation and strips square brackets, so a
     * value held as "[/users]" becomes "/users". It returns an empty string when there is no
     * mapping annotation or it has no value.
     */
    private String getUrlFromAnnotation(List<Annotation> methodAnnotations) {
        Annotation requestMappingAnnotation = methodAnnotations.stream().filter(SpringMappingAnnotation::isSpringMappingAnnotation).findFirst().orElse(null);
        if (requestMappingAnnotation != null) {
            String url = requestMappingAnnotation.getValues().get(VALUE);
            if (url != null) {
                return url.replace("[", "").replace("]", "");
            }
        }
        return "";
    }
}
