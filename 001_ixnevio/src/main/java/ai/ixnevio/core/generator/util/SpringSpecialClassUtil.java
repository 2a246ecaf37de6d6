/*
 * Holds the canonical names of the jakarta servlet request class and Spring's
 * ResponseStatusException, with checks that compare values against them.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SpringSpecialClassUtil {

    /**
     * Only the jakarta name is listed, so a javax servlet request type does not match.
     */
    public static final String HTTP_SERVLET_REQUEST_CANONICAL_CLASS = "jakarta.servlet.http.HttpServletRequest";
    public static final String RESPONSE_STATUS_EXCEPTION_CANONICAL_CLASS = "org.springframework.web.server.ResponseStatusException";

    /**
     * A null value gives false. When a value exists, its ixnevio type and value type must be
     * non-null.
     */
    public static boolean isInputParameterHttpServletRequestMock(final InputParameter ip) {
        return ip.getValue() != null
                && ip.getValue().getIxnevioType().equals(IxnevioType.MOCK)
                && ip.getValue().getValueType().equals(SpringSpecialClassUtil.HTTP_SERVLET_REQUEST_CANONICAL_CLASS);
    }

    public static boolean isClassTypeResponseStatusException(final String classType) {
        // The constant is on the left, so a null class type yields false.
        return SpringSpecialClassUtil.RESPONSE_STATUS_EXCEPTION_CANONICAL_CLASS.equals(classType);
    }
}
