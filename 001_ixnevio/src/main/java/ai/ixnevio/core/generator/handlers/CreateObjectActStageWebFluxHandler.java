/*
 * Builds the act stage of WebFlux controller tests. For each method and each of its recorded
 * paths, it derives the HTTP verb and the expected status matcher name from the method's Spring
 * annotations. It then asks WebFluxObjectCreationTestStatementProducer for an
 * ObjectCreationTestStatement and appends it to that path's statements.
 * SpecificAssertStatementWebFluxHandler later searches for that statement to pick the status it
 * asserts, and falls back to isOk when it finds none.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.handlers.webflux.WebFluxObjectCreationTestStatementProducer;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.SpringMappingAnnotation;
import ai.ixnevio.core.parser.model.Annotation;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Strings;

public class CreateObjectActStageWebFluxHandler extends CreateObjectActStageWebMvcHandler {

    /**
     * Attribute key that holds the request method list in a RequestMapping annotation's values.
     */
    private static final String METHOD = "method";

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData data : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData pathInputLevelGenerationData : data.getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = pathInputLevelGenerationData.getInput();
                PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil.getDataForHandlersAtPathLevel(outputData, data, pathInputParameters);
                String httpMethod = getHttpMethod(data.getMethodAnnotations());
                String expectedResponseStatus = getResponseStatus(data.getMethodAnnotations());
                WebFluxObjectCreationTestStatementProducer statementProducer = new WebFluxObjectCreationTestStatementProducer();
                ObjectCreationTestStatement objectCreationTestStatement = statementProducer.getObjectCreationTestStatement(httpMethod, expectedResponseStatus, inputData, outputData, data, pathLevelDataForHandlers);
                pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(objectCreationTestStatement);
            }
        }
    }

    /**
     * Turns the ResponseStatus value into a matcher-style name. The text after the last dot is
     * lowercased and split on underscores, and each word is capitalized after "is":
     * HttpStatus.NOT_FOUND gives not_found and then isNotFound, and HttpStatus.CREATED gives
     * isCreated. Only the value key is read; without it, or without the annotation, the result
     * stays isOk.
     */
    private String getResponseStatus(List<Annotation> methodAnnotations) {
        Annotation annotation = methodAnnotations.stream()
                .filter(methodAnnotation -> Objects.equals("org.springframework.web.bind.annotation.ResponseStatus", methodAnnotation.getFullClassName()))
                .findFirst()
                .orElse(null);
        String responseStatus = "isOk";
        if (annotation != null && annotation.getValues().get("value") != null) {
            String annotationValue = annotation.getValues().get("value");
            String statusName = annotationValue.substring(annotationValue.lastIndexOf(".") + 1).toLowerCase();
            responseStatus = "is";
            for (String word : statusName.split("_")) {
                responseStatus = Strings.concat(responseStatus, StringUtils.capitalize(word));
            }
        }
        return responseStatus;
    }

    /**
     * Takes the first Spring mapping annotation in list order and starts from the verb that the
     * inherited getHttpMethodFromAnnotation derives. A RequestMapping with a method attribute
     * overrides that verb.
     */
    private String getHttpMethod(List<Annotation> methodAnnotations) {
        Annotation annotation = methodAnnotations.stream()
                .filter(SpringMappingAnnotation::isSpringMappingAnnotation)
                .findFirst()
                .orElse(null);
        String httpMethod = getHttpMethodFromAnnotation(annotation);
        if (annotation != null && annotation.getFullClassName().equals(SpringMappingAnnotation.REQUEST_MAPPING.annotation)) {
            String method = annotation.getValues().get(METHOD);
            if (method != null) {
                // Keeps the text after the last dot, drops "]" and lowercases, so
                // [RequestMethod.POST] gives post. With several listed verbs only the last
                // survives: [RequestMethod.GET, RequestMethod.POST] also gives post.
                httpMethod = annotation.getValues().get(METHOD).substring(annotation.getValues().get(METHOD).lastIndexOf(".") + 1).replace("]", "").toLowerCase();
            }
        }
        return httpMethod;
    }
}
