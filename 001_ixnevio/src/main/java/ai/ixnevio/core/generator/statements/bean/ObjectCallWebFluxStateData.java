/*
 * Immutable state for one generated WebFlux request call. Every field is set once through the
 * static factory. Lombok supplies getters, plus toString and equality that include the parent's
 * fields.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ObjectCallWebFluxStateData extends StateData {
    /**
     * Type of the declared result variable, for example ResponseSpec.
     */
    private final String objectClass;
    private final String varName;
    /**
     * Name of the client object the call is made on, such as webTestClient.
     */
    private final String invokedObjectName;
    /**
     * First method in the chain, such as uri.
     */
    private final String invokedFunctionName;
    private final String httpMethod;
    private final String expectedResponseStatus;
    /**
     * URL with path placeholders already filled in.
     */
    private final String urlFromAnnotation;
    /**
     * Text appended to end the request chain, such as .exchange();.
     */
    private final String exchangeString;
    /**
     * Expression for the request body; the WebFlux producer passes null when the handler takes no
     * body.
     */
    private final String requestBody;
    /**
     * Maps request parameter name to value expression; the map reference is stored as given.
     */
    private final Map<String, String> requestParams;

    /**
     * Private, so instances are only created through the factory below.
     */
    private ObjectCallWebFluxStateData(String objectClass, String varName, String invokedObjectName, String invokedFunctionName,
                                       String httpMethod, String expectedResponseStatus,
                                       String urlFromAnnotation, String exchangeString,
                                       String requestBody, Map<String, String> requestParams) {
        this.objectClass = objectClass;
        this.varName = varName;
        this.invokedObjectName = invokedObjectName;
        this.invokedFunctionName = invokedFunctionName;
        this.httpMethod = httpMethod;
        this.expectedResponseStatus = expectedResponseStatus;
        this.urlFromAnnotation = urlFromAnnotation;
        this.exchangeString = exchangeString;
        this.requestBody = requestBody;
        this.requestParams = requestParams;
    }

    /**
     * Passes its arguments through in the same order; callers must keep the order, because
     * adjacent parameters are all Strings and a swap would still compile.
     */
    public static ObjectCallWebFluxStateData createObjectCallWebFluxStateDataForObjectCallActions(String objectClass, String varName,
                                                                                                  String invokedObjectName, String invokedFunctionName,
                                                                                                  String httpMethod, String expectedResponseStatus,
                                                                                                  String urlFromAnnotation, String exchangeString,
                                                                                                  String requestBody, Map<String, String> requestParams) {

        return new ObjectCallWebFluxStateData(objectClass, varName, invokedObjectName, invokedFunctionName,
                httpMethod, expectedResponseStatus, urlFromAnnotation, exchangeString,
                requestBody, requestParams);
    }
}
