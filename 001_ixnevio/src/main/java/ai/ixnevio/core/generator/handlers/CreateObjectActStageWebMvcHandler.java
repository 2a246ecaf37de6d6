/*
 * Builds the MockMvc request statement for every path of every controller method under test. The
 * HTTP verb comes from the first Spring mapping annotation on the method. A "post" whose inputs
 * include a MockMultipartFile value becomes "multipart", which selects the multipart statement
 * producer instead of the plain one. Deriving the verb also adds a static import of the
 * MockMvcRequestBuilders method with that same name, so the verb string doubles as the builder
 * method name. The statement returned by the producer is appended to the path's statement list.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.handlers.mvc.MultipartMvcObjectCreationTestStatementProducer;
import ai.ixnevio.core.generator.handlers.mvc.MvcObjectCreationTestStatementProducer;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.SpringMappingAnnotation;
import ai.ixnevio.core.parser.model.Annotation;

import java.util.List;

public class CreateObjectActStageWebMvcHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData
                    .getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = data.getInput();
                PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil
                        .getDataForHandlersAtPathLevel(outputData, methodLevelGenerationData,
                                pathInputParameters);
                // getHttpMethod adds the static import as a side effect, once for each path
                // processed.
                String httpMethod = getHttpMethod(methodLevelGenerationData.getMethodAnnotations(),
                        outputData, pathLevelDataForHandlers);
                MvcObjectCreationTestStatementProducer statementProducer;
                // Only "post" can become "multipart". A PUT mapping with file inputs still uses
                // the plain producer.
                if ("multipart".equals(httpMethod)) {
                    statementProducer = new MultipartMvcObjectCreationTestStatementProducer();
                } else {
                    statementProducer = new MvcObjectCreationTestStatementProducer();
                }
                ObjectCreationTestStatement objectCreationTestStatement = statementProducer
                        .getObjectCreationTestStatement(httpMethod, inputData, outputData,
                                methodLevelGenerationData, pathLevelDataForHandlers,
                                pathInputParameters);
                pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements()
                        .add(objectCreationTestStatement);
            }
        }
    }

    /**
     * The request builder method named by a mapping annotation: ...PostMapping gives "post".
     * RequestMapping, or no annotation, gives the default "get".
     */
    protected String getHttpMethodFromAnnotation(Annotation annotation) {
        // RequestMapping also keeps "get", because this method does not read any annotation
        // attributes.
        String httpMethod = "get";
        if (annotation != null) {
            if (!annotation.getFullClassName()
                    .equals(SpringMappingAnnotation.REQUEST_MAPPING.annotation)) {
                // The simple class name is taken, "Mapping" is dropped and the rest is lowercased.
                // For example, "...DeleteMapping" gives "delete" and "...GetMapping" gives "get".
                httpMethod = annotation.getFullClassName().substring(
                                annotation.getFullClassName().lastIndexOf(".") + 1)
                        .replace("Mapping", "")
                        .toLowerCase();
            }
        }
        return httpMethod;
    }

    private String getHttpMethod(List<Annotation> methodAnnotations, TestOutputData outputData,
                                 PathLevelDataForHandlers pathLevelDataForHandlers) {
        // Only the first mapping annotation in list order counts. If there is none, the result is
        // null, which getHttpMethodFromAnnotation turns into "get".
        Annotation annotation = methodAnnotations.stream()
                .filter(SpringMappingAnnotation::isSpringMappingAnnotation)
                .findFirst().orElse(null);
        String httpMethod = getHttpMethodFromAnnotation(annotation);
        if (httpMethod.equals("post")) {
            // The check compares the value type's fully qualified name, so only inputs recorded as
            // exactly MockMultipartFile switch the verb to "multipart".
            InputParameter multipartFileInputParameter = pathLevelDataForHandlers.getMethodInputs()
                    .stream()
                    .filter(i -> i.getValue().getValueType()
                            .equals("org.springframework.mock.web.MockMultipartFile")).findFirst()
                    .orElse(null);
            if (multipartFileInputParameter != null) {
                httpMethod = "multipart";
            }
        }
        // Imports the builder method named by the verb, such as MockMvcRequestBuilders.post or
        // MockMvcRequestBuilders.multipart.
        ImportUtil.addStaticImportStatement(
                "org.springframework.test.web.servlet.request.MockMvcRequestBuilders",
                httpMethod, outputData);
        return httpMethod;
    }
}
