/*
 * For each path of each method, builds the MockMvc request statement. resolveHttpMethod derives a
 * MockMvcRequestBuilders method name from the first Spring mapping annotation and registers it
 * with the ImportManager. That name picks the generator: MvcMultipartHandler for "multipart",
 * MockMvcStatementGenerator otherwise. The generator builds a ResultActions statement, which is
 * appended to the path's statements.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.handlers.mvc.MockMvcStatementGenerator;
import ai.ixnevio.core.generator.handlers.mvc.MvcMultipartHandler;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.generator.util.SpringMappingAnnotation;
import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.parser.model.MethodCallInfo;

public class MockMvcRequestHandler extends AbstractHandler {
    public MockMvcRequestHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {

        for (MethodLevelGenerationData methodData : testGenerationData.getMethodLevelGenerationData()) {
            for (PathInputParameters pathWithInputParameters : methodData.getInputs()) {
                PathLevelDataForHandlers pathLevelData = MockStatementGenerator.createParameterBean(
                        testOutputData, methodData, pathWithInputParameters);

                String requestMethod = resolveHttpMethod(methodData.getMethod().getInfo(), testOutputData, pathLevelData);
                MockMvcStatementGenerator mockMvcStatementGenerator;
                if ("multipart".equals(requestMethod)) {
                    mockMvcStatementGenerator = new MvcMultipartHandler(classLoader);
                } else {
                    mockMvcStatementGenerator = new MockMvcStatementGenerator(classLoader);
                }
                ObjectCreationStatement resultActionsStatement = mockMvcStatementGenerator.generateResultActions(
                        requestMethod,
                        testGenerationData,
                        testOutputData,
                        methodData,
                        pathLevelData,
                        pathWithInputParameters);
                pathLevelData.getPathOutputData().getPathLevelStatements().add(resultActionsStatement);
            }
        }

    }

    private String resolveHttpMethod(MethodCallInfo methodCallInfo, TestOutputData testOutputData, PathLevelDataForHandlers pathLevelData) {
        // Only the first annotation that SpringMappingAnnotation recognizes is used; any others
        // are ignored.
        Annotation mapping = methodCallInfo.getMethodAnnotations().stream()
                .filter(SpringMappingAnnotation::isSpringMappingAnnotation)
                .findFirst().orElse(null);
        ImportManager importManager= new ImportManager(classLoader);
        String last;
        // With no mapping annotation, or with RequestMapping, the method defaults to "get".
        if (mapping != null && !mapping.getFullClassName().equals(SpringMappingAnnotation.REQUEST_MAPPING.annotation)) {
            // The simple annotation name is taken after the last dot; for example, the PostMapping
            // annotation becomes "PostMapping", then "Post", then "post".
            last = mapping.getFullClassName().substring((mapping.getFullClassName().lastIndexOf("."))+1);

            last = last.replace("Mapping", ""); // GetMapping -> Get
            last = last.toLowerCase(); // Get -> get
        } else {
            last = "get";
        }
        // Only post switches to multipart, and only when one of the method inputs has the type
        // MockMultipartFile; put and the other methods never do.
        if (last.equals("post")) {
            InputParameter multipartParameter = pathLevelData.getMethodInputs().stream()
                    .filter(parameter -> parameter.getValue().getValueType().equals("org.springframework.mock.web.MockMultipartFile"))
                    .findFirst().orElse(null);

            // Check if a MockMultipartFile is found
            if (multipartParameter != null) {
                last = "multipart";
            }
        }
        // Whatever name was chosen, including "multipart", is registered as an import from
        // MockMvcRequestBuilders.
        importManager
                .addStatement(
                        "org.springframework.test.web.servlet.request.MockMvcRequestBuilders",
                        last, testOutputData);

        return last;
    }

}
