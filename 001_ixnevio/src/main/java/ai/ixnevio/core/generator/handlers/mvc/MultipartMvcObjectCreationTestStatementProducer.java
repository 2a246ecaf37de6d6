/*
 * Adapts the MVC object-creation statement producer to multipart requests. It supplies an empty
 * content type string. Before delegating request-parameter handling to the superclass, it builds a
 * ".file(...)" fragment from the method's MockMultipartFile input. That fragment's argument is the
 * reference name of a generator variable already registered under the input value's UUID, or else
 * an inline value produced by ObjectCreatorUtil.
 */
package ai.ixnevio.core.generator.handlers.mvc;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

public class MultipartMvcObjectCreationTestStatementProducer extends MvcObjectCreationTestStatementProducer {

    @Override
    protected String getContentTypeString() {
        // An empty string is handed back wherever the base producer asks for the content type.
        return "";
    }

    @Override
    protected String processRequestParam(final MethodLevelGenerationData data, final PathLevelDataForHandlers pathLevelDataForHandlers,
                                         final TestOutputData outputData, final PathOutputData pathOutputData, final String... processedParams) {
        // The multipart fragment is built from the path output data held in the handler bean, not
        // from the pathOutputData argument.
        final String multipartFileParam = processMultipartFileParam(pathLevelDataForHandlers, outputData, pathLevelDataForHandlers.getPathOutputData());
        // The fragment, empty when no multipart input exists, is passed to the superclass as its
        // only processed parameter.
        return super.processRequestParam(data, pathLevelDataForHandlers, outputData, pathOutputData, multipartFileParam);
    }

    // Builds the ".file(...)" request builder call for the first MockMultipartFile input, or "" if there is none
    private String processMultipartFileParam(final PathLevelDataForHandlers pathLevelDataForHandlers,
                                             final TestOutputData outputData, final PathOutputData pathOutputData) {
        // Inputs are matched by their value's fully qualified type name, and only the first match
        // is used; any further MockMultipartFile inputs are ignored.
        final InputParameter multipartFileInputParameter = pathLevelDataForHandlers.getMethodInputs().stream()
                .filter(i -> i.getValue().getValueType().equals("org.springframework.mock.web.MockMultipartFile")).findFirst().orElse(null);
        final StringBuilder fileParamEntry = new StringBuilder();
        if(multipartFileInputParameter != null) {
            final GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, multipartFileInputParameter.getValue().getUuid());
            final String variableName;
            // Reusing a registered variable keeps the request builder pointing at the object the
            // test already declared, instead of creating it again.
            if(variableByUuid != null) {
                variableName = variableByUuid.getReferenceName();
            } else {
                variableName = ObjectCreatorUtil.convertValue(multipartFileInputParameter.getValue(), false, outputData, pathOutputData);
            }
            // For example, a variable named file1 yields ".file(file1)".
            fileParamEntry.append(".file(").append(variableName).append(")");
        }
        return fileParamEntry.toString();
    }

}
