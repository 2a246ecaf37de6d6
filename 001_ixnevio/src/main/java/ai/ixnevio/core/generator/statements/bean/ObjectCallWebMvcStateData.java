package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A statement of a Spring Web MVC test that declares a variable from a call. Two shapes exist:
 * the MockMvc perform call, which carries the http method, url, content and the trailing request
 * builder calls, and a plain call with arguments (for example writing a request body as JSON).
 * The renderer tells them apart by a null http method.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ObjectCallWebMvcStateData extends StateData {
    private final String objectClass;
    private final String varName;
    private final String invokedObjectName;
    private final String invokedFunctionName;
    /**
     * Arguments of a plain call; null for the perform call.
     */
    private final List<String> params;
    /**
     * False when the path expects an exception, so the result is not asserted on.
     */
    private final boolean captureResult;
    /**
     * Null for a plain call.
     */
    private final String httpMethod;
    private final String urlFromAnnotation;
    /**
     * The ".content(...)" text, or "" when the request has no body.
     */
    private final String content;
    /**
     * The remaining request builder calls (servlet request, params, content type, accept); this text
     * closes the perform call and ends the statement.
     */
    private final String contentType;

    private ObjectCallWebMvcStateData(String objectClass, String varName, String invokedObjectName,
                                      String invokedFunctionName, List<String> params, boolean captureResult,
                                      String httpMethod, String urlFromAnnotation, String content, String contentType) {
        this.objectClass = objectClass;
        this.varName = varName;
        this.invokedObjectName = invokedObjectName;
        this.invokedFunctionName = invokedFunctionName;
        this.params = params;
        this.captureResult = captureResult;
        this.httpMethod = httpMethod;
        this.urlFromAnnotation = urlFromAnnotation;
        this.content = content;
        this.contentType = contentType;
    }

    /**
     * The MockMvc perform call, e.g. "ResultActions resultActions = this.mockMvc.perform(get("/a")...".
     */
    public static ObjectCallWebMvcStateData createObjectCallWebMvcStateDataForObjectResultActions(String objectClass, String varName,
                                                                                                  String invokedObjectName, String invokedFunctionName,
                                                                                                  boolean captureResult, String httpMethod,
                                                                                                  String urlFromAnnotation, String content,
                                                                                                  String contentType) {
        return new ObjectCallWebMvcStateData(objectClass, varName, invokedObjectName, invokedFunctionName, null,
                captureResult, httpMethod, urlFromAnnotation, content, contentType);
    }

    /**
     * A plain call, e.g. "String contentStr = new ObjectMapper().writeValueAsString(body);".
     */
    public static ObjectCallWebMvcStateData createObjectCallWebMvcStateDataForObject(String objectClass, String varName,
                                                                                     String invokedObjectName, String invokedFunctionName,
                                                                                     String... params) {
        return new ObjectCallWebMvcStateData(objectClass, varName, invokedObjectName, invokedFunctionName,
                Arrays.asList(params), true, null, null, null, null);
    }
}
