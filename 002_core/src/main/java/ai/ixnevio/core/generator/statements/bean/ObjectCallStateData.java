/*
 * Describes one method call on an object, with optional HTTP details: the method, a URL taken from
 * an annotation, content and a content type, plus a flag for capturing the result. Every field is
 * final, and instances come only from the two create factories, which both pass through the
 * private constructor. The short factory leaves all HTTP fields null and captureResult false.
 * Lombok supplies getters, equals and hashCode, but toString is written by hand.
 */
package ai.ixnevio.core.generator.statements.bean;

import java.util.Arrays;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class ObjectCallStateData extends StateData {
    private final String objectClass;
    private final String varName;
    private final String invokedObjectName;
    private final String invokedFunctionName;
    private final List<String> params;
    private final String httpMethod;
    private final boolean captureResult;
    private final String urlFromAnnotation;
    private final String content;
    private final String contentType;

    /**
     * params is a fixed-size list view over the varargs array made by Arrays.asList, so add or
     * remove on getParams() throws UnsupportedOperationException; passing no params gives an empty
     * list.
     */
    private ObjectCallStateData(String objectClass, String varName, String invokedObjectName, String invokedFunctionName,
                                String httpMethod, boolean captureResult, String urlFromAnnotation,
                                String content, String contentType, String... params) {
        this.objectClass = objectClass;
        this.varName = varName;
        this.invokedObjectName = invokedObjectName;
        this.invokedFunctionName = invokedFunctionName;
        this.httpMethod = httpMethod;
        this.captureResult = captureResult;
        this.urlFromAnnotation = urlFromAnnotation;
        this.content = content;
        this.contentType = contentType;
        this.params = Arrays.asList(params);
    }

    public static ObjectCallStateData create(String objectClass, String varName, String invokedObjectName,
                                             String invokedFunctionName, String... params) {
        return new ObjectCallStateData(objectClass, varName, invokedObjectName, invokedFunctionName, null,
                false, null, null, null, params);
    }

    /**
     * The argument order differs from the constructor: captureResult comes before httpMethod here
     * and the two are swapped when forwarded, so positional edits must keep both signatures in
     * step.
     */
    public static ObjectCallStateData create(String objectClass, String varName, String invokedObjectName,
                                             String invokedFunctionName, boolean captureResult, String httpMethod,
                                             String urlFromAnnotation, String content, String contentType,
                                             String... params) {
        return new ObjectCallStateData(objectClass, varName, invokedObjectName, invokedFunctionName,
                httpMethod, captureResult, urlFromAnnotation, content, contentType, params);
    }

    // Reported under the web MVC state data name
    @Override
    public String toString() {
        // This replaces Lombok's generated toString, so any field added to the class must also be
        // added here by hand.
        return "ObjectCallWebMvcStateData(objectClass=" + getObjectClass() + ", varName=" + getVarName()
                + ", invokedObjectName=" + getInvokedObjectName() + ", invokedFunctionName=" + getInvokedFunctionName()
                + ", params=" + getParams() + ", httpMethod=" + getHttpMethod() + ", captureResult="
                + isCaptureResult() + ", urlFromAnnotation=" + getUrlFromAnnotation() + ", content=" + getContent()
                + ", contentType=" + getContentType() + ")";
    }
}
