/*
 * Builds the act step of a generated WebFlux controller test. The request URL comes from the
 * mapping annotations with its placeholders filled. The request body and query parameters are
 * turned into test-code expressions. Everything is packed into an ObjectCreationTestStatement that
 * calls webTestClient and stores a ResponseSpec. Body and parameter handling share one lookup:
 * find the handler parameter by name among the path's method inputs, reuse a generated variable
 * with that value's UUID, and otherwise write the value inline.
 */
package ai.ixnevio.core.generator.handlers.webflux;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.handlers.mvc.MvcObjectCreationTestStatementProducer;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebFluxStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.HashMap;
import java.util.Map;

public class WebFluxObjectCreationTestStatementProducer extends MvcObjectCreationTestStatementProducer {

    public static final String VALUE = "value";

    /**
     * Runs once per tested path; the returned statement has a null request body when the handler
     * has no body parameter, and an empty parameter map when it has no request parameters.
     */
    public ObjectCreationTestStatement getObjectCreationTestStatement(String httpMethod, String expectedResponseStatus, TestGenerationData inputData,
                                                                      TestOutputData outputData, MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers) {

        // Both method-level and class-level annotations are passed, so the inherited URL lookup
        // can join a class prefix with the method mapping before path values are filled in.
        String urlFromAnnotation = fillParameters(getUrlFromAnnotation(data.getMethodAnnotations(), inputData.getClassLevelGenerationData().getAnnotations()),
                data.getMethodParameters(), pathLevelDataForHandlers.getMethodInputs(), outputData);


        String requestBody = processForPostMapping(data, pathLevelDataForHandlers, outputData, pathLevelDataForHandlers.getPathOutputData());
        Map<String, String> requestParams = processRequestParam(data, pathLevelDataForHandlers, outputData, pathLevelDataForHandlers.getPathOutputData());

        // The statement declares a ResponseSpec variable, so its import must be registered in the
        // output before the test is rendered.
        ImportUtil.addImportStatement("org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec", outputData);

        String comment = StatementUtil.getActComment(data, pathLevelDataForHandlers.getPathOutputData());

        // These literals fix the shape of the generated call: a ResponseSpec named responseSpec,
        // taken from webTestClient via uri and ended by the exchange suffix.
        return new ObjectCreationTestStatement(ObjectCallWebFluxStateData.createObjectCallWebFluxStateDataForObjectCallActions("ResponseSpec",
                "responseSpec", "webTestClient", "uri", httpMethod, expectedResponseStatus,
                urlFromAnnotation, getExchangeString(), requestBody, requestParams), comment);

    }

    /**
     * Subclasses can override this to change how the generated request chain ends.
     */
    protected String getExchangeString() {
        return ".exchange();";
    }

    /**
     * Returns the expression for the handler's request-body argument, or null when no parameter is
     * marked as body or no method input has that name.
     */
    private String processForPostMapping(MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers,
                                         TestOutputData outputData, PathOutputData pathOutputData) {
        String parameterName = getParameterIsRequestBody(data.getMethodParameters());

        if (parameterName != null) {
            // Only the first input with a matching name is used.
            InputParameter inputParameter = pathLevelDataForHandlers.getMethodInputs().stream().filter(i -> parameterName.equals(i.getName())).findFirst().orElse(null);
            if (inputParameter != null) {
                GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                        inputParameter.getValue().getUuid());

                String variableName;
                // Reusing an existing variable keeps the test from building the same object twice;
                // convertValue is the fallback and writes the value out directly.
                if (variableByUuid != null) {
                    variableName = variableByUuid.getReferenceName();
                } else {
                    variableName = ObjectCreatorUtil.convertValue(inputParameter.getValue(), false, outputData, pathOutputData);
                }

                return variableName;
            }
        }

        return null;
    }

    /**
     * In the inherited lookup, keys are handler parameter names and values are request parameter
     * names; the result maps request name to expression. For example, parameter id bound to
     * request param userId, with variable user1Id already built for its value, gives
     * {userId=user1Id}.
     */
    protected Map<String, String> processRequestParam(MethodLevelGenerationData data, PathLevelDataForHandlers pathLevelDataForHandlers,
                                                      TestOutputData outputData, PathOutputData pathOutputData) {
        Map<String, String> requestParams = new HashMap<>();

        Map<String, String> parameterNames = getParameterIsRequestParam(data.getMethodParameters());
        parameterNames.forEach((parameterName, requestParamName) -> {
            InputParameter inputParameter = pathLevelDataForHandlers.getMethodInputs().stream().filter(i -> parameterName.equals(i.getName())).findFirst().orElse(null);
            // A parameter with no matching method input is left out of the map, not sent as null.
            if (inputParameter != null) {
                GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                        inputParameter.getValue().getUuid());

                String variableName;
                if (variableByUuid != null) {
                    variableName = variableByUuid.getReferenceName();
                } else {
                    variableName = ObjectCreatorUtil.convertValue(inputParameter.getValue(), false, outputData, pathOutputData);
                }

                // A HashMap keeps no order, so parameters may be emitted in any order; two
                // parameters with the same request name overwrite each other.
                requestParams.put(requestParamName, variableName);
            }
        });

        return requestParams;
    }
}
