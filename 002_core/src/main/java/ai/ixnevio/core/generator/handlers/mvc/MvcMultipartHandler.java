/*
 * Adapts the MockMvc statement generator to multipart requests. The JSON content type is replaced
 * by an empty string. The parent builds the request parameters from a single content: a .file(...)
 * chain pointing at the path's MockMultipartFile input.
 */
package ai.ixnevio.core.generator.handlers.mvc;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.ValueCodeGenerator;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

public class MvcMultipartHandler extends MockMvcStatementGenerator {

    public MvcMultipartHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    protected String contentTypeJson() {
        return "";
    }

    @Override
    protected String buildRequestParams(MethodLevelGenerationData methodLevelData, PathLevelDataForHandlers pathLevelInputData,
          TestOutputData testOutputData, PathOutputData pathOutputData, String... contents) {
        // Any contents passed in are ignored; only the file chain, which may be empty, is handed
        // to the parent.
        String fileChain = buildFileChain(pathLevelInputData, testOutputData, pathLevelInputData.getPathOutputData());
        return super.buildRequestParams(methodLevelData, pathLevelInputData, testOutputData, pathOutputData, fileChain);
    }

    /* Build file chain method to match the file chain syntax in mockMvc. example:
     * MockMultipartFile multipartFile = new MockMultipartFile("data", "filename.txt", MediaType.TEXT_PLAIN_VALUE, "Some xml".getBytes());
     * mvc.perform(multipart(url).file(multipartFile))
     * */
    private String buildFileChain(PathLevelDataForHandlers pathLevelInputData, TestOutputData testOutputData, PathOutputData pathOutputData) {
        // Only the first method input whose value type is exactly MockMultipartFile is used, so a
        // second file input is never chained.
        InputParameter multipartParam = pathLevelInputData.getMethodInputs().stream()
                .filter(param -> param.getValue().getValueType().equals("org.springframework.mock.web.MockMultipartFile"))
                .findFirst().orElse(null);

        ValueCodeGenerator valueGenerator = new ValueCodeGenerator(classLoader);
        StringBuilder builder = new StringBuilder();

        if ( multipartParam != null ) {
            // Value generated already in previous operation, take its value
            String generatedVariable;
            // Reusing the variable registered under the value's uuid avoids declaring the file
            // twice; the value is generated only when no such variable exists.
            GeneratorVariable gv = GeneratorVariables.findByUuid(pathOutputData, multipartParam.getValue().getUuid());
            if ( gv != null ) {
                generatedVariable = gv.getReferenceName();
            } else {
                generatedVariable = valueGenerator.generateValueOrVariable(multipartParam.getValue(), false, testOutputData, pathOutputData);
            }
            // Example: a file variable named multipartFile yields .file(multipartFile); with no
            // multipart input the result is an empty string.
            builder.append(".file(").append(generatedVariable).append(")");
        }
        return builder.toString();
    }
}
