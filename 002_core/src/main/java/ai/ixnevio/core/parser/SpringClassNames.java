/*
 * Fully qualified Spring class names and parameter names kept as plain strings, so code can match
 * classes by name without Spring types on the compile-time path.
 */
package ai.ixnevio.core.parser;

public final class SpringClassNames {
    public static final String PAGEABLE_CLASS = "org.springframework.data.domain.Pageable";
    public static final String PAGE_REQUEST_CLASS = "org.springframework.data.domain.PageRequest";
    public static final String MOCK_MULTIPART_FILE_CLASS = "org.springframework.mock.web.MockMultipartFile";
    public static final String MULTIPART_FILE_CLASS = "org.springframework.web.multipart.MultipartFile";
    public static final String PAGE_CLASS = "org.springframework.data.domain.Page";
    public static final String PAGE_IMPL_CLASS = "org.springframework.data.domain.PageImpl";
    public static final String PAGE_SIZE_PARAM = "pageSize";
    public static final String NAME_PARAM = "name";
    public static final String CONTENT_PARAM = "content";
    public static final String OCTET_STREAM_TYPE = "APPLICATION_OCTET_STREAM";
    public static final String MULTIPART_SUBTYPE = "multipart";
    public static final String MEDIA_TYPE_CLASS = "org.springframework.http.MediaType";


    /**
     * Throwing here also stops instantiation through reflection, not only ordinary calls.
     */
    private SpringClassNames() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
