/*
 * Holds string constants for Spring type names, for field names read from those types, and for
 * media-type and HTTP-method tokens, so that other parser code compares and emits identical
 * literals.
 */
package ai.ixnevio.core.parser;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SpringClassConstant {

    /**
     * Pageable is the interface; PageRequest below is the concrete class that implements it.
     */
    public static final String PAGEABLE_INTERFACE = "org.springframework.data.domain.Pageable";

    public static final String PAGE_REQUEST_CLASS = "org.springframework.data.domain.PageRequest";

    /**
     * MockMultipartFile is Spring's test implementation of the MultipartFile interface.
     */
    public static final String MOCK_MULTIPART_FILE = "org.springframework.mock.web.MockMultipartFile";
    public static final String MULTIPART_FILE = "org.springframework.web.multipart.MultipartFile";

    public static final String PAGE = "org.springframework.data.domain.Page";

    public static final String PAGE_IMPL = "org.springframework.data.domain.PageImpl";

    /**
     * These are field names, not type names.
     */
    public static final String PAGE_SIZE_FIELD = "pageSize";
    public static final String NAME_FIELD = "name";
    public static final String CONTENT_FIELD = "content";

    /**
     * This is the name of the constant on MediaType, not the media type string itself.
     */
    public static final String APPLICATION_OCTET_STREAM = "APPLICATION_OCTET_STREAM";
    public static final String MULTIPART_HTTP_METHOD = "multipart";
    public static final String MEDIA_TYPE_CLASS = "org.springframework.http.MediaType";
}
