/*
 * Fully qualified Spring ResponseEntity class name kept as a string.
 */
package ai.ixnevio.core.parser;

public final class SpringResponseEntityNames {
    public static final String RESPONSE_ENTITY_CLASS = "org.springframework.http.ResponseEntity";


    private SpringResponseEntityNames() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
